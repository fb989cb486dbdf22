/*
 * Builds the appearance settings page for background and glass, a one-line text summary of those
 * settings, and a scaled mock of the TV screen that every row's help shows as its preview.
 * GlassBackgroundPage only reads the values it is given: the current BackgroundConfig, the glass
 * switch and the opacity percent. It turns each OK press or ◀ ▶ step into a new value and passes
 * it to a callback, so the caller must feed the updated values back before a row visibly moves.
 * Stepping rows follow one rule: OK wraps past the top end, and the arrows stop at both ends.
 * PercentRow covers the darken and blur rows, and dimValue draws muted or empty values.
 * GlassBackgroundPreview gets channels and trending items from HomeViewModel and the background
 * from composition locals. It lays out a 1920×1080 screen and scales it to the width it is given.
 */
package tv.own.owntv.features.shell.components

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.em
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import java.io.File
import kotlin.math.roundToInt
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.theme.BackgroundConfig
import tv.own.owntv.core.theme.BackgroundStyle
import tv.own.owntv.core.theme.GlassConfig
import tv.own.owntv.core.theme.PictureLook
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LivePlate
import tv.own.owntv.features.settings.SettingHelp
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.StageFullPage
import tv.own.owntv.features.settings.StageSettingRow
import tv.own.owntv.features.settings.StageSettingsHeading
import tv.own.owntv.features.settings.backdropOf
import tv.own.owntv.features.settings.dotSeparator
import tv.own.owntv.ui.components.BackgroundPicture
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.drawInnerRing
import tv.own.owntv.ui.stage.drawOuterRing
import tv.own.owntv.ui.stage.stageBackground
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.LocalBackground
import tv.own.owntv.ui.theme.LocalBlurredBackdrop
import tv.own.owntv.ui.theme.LocalStagePalette
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText
import tv.own.owntv.ui.theme.stageTone

/**
 * «Фон и стекло» — страница настроек внешнего вида: стиль фона, картинка и её вид,
 * затемнение, размытие, акцентный свет, стекло и его непрозрачность.
 *
 * Справка каждой строки собирается через [SettingHelp] и показывает одно и то же
 * живое превью.
 */
@Composable
internal fun GlassBackgroundPage(
    background: BackgroundConfig,
    glassOn: Boolean,
    alphaPercent: Int,
    onSetStyle: (BackgroundStyle) -> Unit,
    onOpenPicture: () -> Unit,
    onSetLook: (PictureLook) -> Unit,
    onSetDim: (Int) -> Unit,
    onSetBlur: (Int) -> Unit,
    onSetAccentLight: (Boolean) -> Unit,
    onToggleGlass: () -> Unit,
    onSetAlpha: (Int) -> Unit,
    onReset: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // При открытии фокус сразу на строках страницы.
    val rowsFocus = remember { FocusRequester() }
    // rowsFocus is handed to StageFullPage, and this effect asks for focus once, after the first
    // composition. runCatching swallows the exception requestFocus throws when the requester is
    // not yet attached to a focusable node, so the page still opens, just without focus.
    LaunchedEffect(Unit) { runCatching { rowsFocus.requestFocus() } }
    // The look, darken and blur rows are enabled only when the style is PICTURE, even if an image
    // file is already chosen.
    val pic = background.style == BackgroundStyle.PICTURE
    // A blank path counts as "no file". It decides the picture row's line text and its value.
    val hasFile = background.imagePath.isNotBlank()
    // Одно превью на все строки страницы.
    val preview: @Composable () -> Unit = { GlassBackgroundPreview() }
    // stepHints is for rows that react to ◀ ▶. okHints is for rows that only react to OK. Both end
    // with the same "back to Appearance" hint.
    val change = stringResource(R.string.settings_key_change)
    val back = stringResource(R.string.common_back) to stringResource(R.string.settings_group_appearance)
    val stepHints = listOf("◀ ▶" to change, back)
    val okHints = listOf(stringResource(R.string.common_ok) to change, back)
    val previewTitle = stringResource(R.string.settings_glass_live_preview)
    // The subtitle count is the fixed literal 9, matching the nine StageSettingRow calls below. It
    // has to be changed by hand when rows are added or removed.
    StageFullPage(
        breadcrumb = listOf(stringResource(R.string.settings_group_appearance)),
        title = stringResource(R.string.settings_glass_bg_title),
        subtitle = pluralStringResource(R.plurals.settings_setting_count, 9, 9),
        onBack = onBack,
        modifier = modifier,
        rowsFocus = rowsFocus,
    ) {
        StageSettingsHeading(stringResource(R.string.settings_bg_background), 6, true)
        // Три положения фона: OK листает по кругу, ◀ ▶ — с упором в края.
        val styles = listOf(BackgroundStyle.STAGE, BackgroundStyle.PICTURE, BackgroundStyle.PLAIN)
        val styleLabels = listOf(
            stringResource(R.string.settings_bg_stage),
            stringResource(R.string.settings_bg_picture),
            stringResource(R.string.settings_bg_plain),
        )
        // indexOf returns -1 for a style missing from the list. OK then gives (−1+1)%3 = 0, which
        // is STAGE, and any arrow step is clamped into 0..2.
        val styleIndex = styles.indexOf(background.style)
        // Example at PLAIN (index 2): OK gives (2+1)%3 = 0, which is STAGE. ◀ with d = -1 gives
        // index 1, which is PICTURE. ▶ clamps to 2 and sends PLAIN again.
        StageSettingRow(
            icon = OwnTVIcon.PALETTE,
            title = stringResource(R.string.settings_bg_background),
            line = stringResource(R.string.settings_line_bg_background),
            value = SettingValue.Segmented(styleLabels, styleIndex),
            onClick = { onSetStyle(styles[(styleIndex + 1) % styles.size]) },
            help = SettingHelp(
                title = stringResource(R.string.settings_bg_background) + dotSeparator() + previewTitle,
                body = stringResource(R.string.settings_help_bg_background),
                options = styleLabels,
                selected = styleIndex,
                hints = stepHints,
                preview = preview,
            ),
            onAdjust = { d -> onSetStyle(styles[(styleIndex + d).coerceIn(0, styles.lastIndex)]) },
        )
        // Показываем только имя файла, без пути.
        val picTitle = stringResource(R.string.settings_bg_picture)
        // For "/x/y/bg.jpg", File.name yields "bg.jpg". The same text is reused as the help body
        // below.
        val picLine = if (hasFile) {
            File(background.imagePath).name
        } else {
            stringResource(R.string.settings_line_bg_picture_none)
        }
        // This row is not gated by the style, so a picture can be picked while STAGE or PLAIN is
        // active. OK always calls onOpenPicture, whether or not a file exists.
        StageSettingRow(
            icon = OwnTVIcon.FOLDER,
            title = picTitle,
            line = picLine,
            value = if (hasFile) {
                SettingValue.Opens(stringResource(R.string.settings_bg_change))
            } else {
                dimValue(stringResource(R.string.settings_bg_none))
            },
            onClick = onOpenPicture,
            help = SettingHelp(
                title = picTitle,
                body = picLine,
                hints = okHints,
                preview = preview,
            ),
        )
        // The labels and descriptions are matched to the enum entries by position. The declaration
        // order of PictureLook must therefore stay sharp, soft, dark, or the labels will name the
        // wrong look.
        val looks = PictureLook.entries
        val lookLabels = listOf(
            stringResource(R.string.settings_bg_sharp),
            stringResource(R.string.settings_bg_soft),
            stringResource(R.string.settings_bg_dark),
        )
        val lookDescs = listOf(
            stringResource(R.string.settings_bg_sharp_desc),
            stringResource(R.string.settings_bg_soft_desc),
            stringResource(R.string.settings_bg_dark_desc),
        )
        // Same stepping as the style row: OK cycles SHARP→SOFT→DARK→SHARP, and ◀ ▶ clamp at SHARP
        // and DARK.
        val lookIndex = looks.indexOf(background.look)
        // While the style is not PICTURE, the row is disabled and shows a muted "picture only"
        // text instead of the segmented choice.
        StageSettingRow(
            icon = OwnTVIcon.SPARKLE,
            title = stringResource(R.string.settings_bg_look),
            line = stringResource(R.string.settings_line_bg_look),
            value = if (pic) {
                SettingValue.Segmented(lookLabels, lookIndex)
            } else {
                dimValue(stringResource(R.string.settings_bg_picture_only))
            },
            enabled = pic,
            onClick = { onSetLook(looks[(lookIndex + 1) % looks.size]) },
            help = SettingHelp(
                title = stringResource(R.string.settings_bg_look) + dotSeparator() + previewTitle,
                body = stringResource(R.string.settings_help_bg_look),
                options = lookLabels.zip(lookDescs) { l, d -> "$l — $d" },
                selected = lookIndex,
                // Значение по умолчанию — «Мягкое».
                defaultIndex = looks.indexOf(PictureLook.SOFT),
                hints = stepHints,
                preview = preview,
            ),
            onAdjust = { d -> onSetLook(looks[(lookIndex + d).coerceIn(0, looks.lastIndex)]) },
        )
        // Darkening goes from 0 to 90 in steps of 5. Example: at 90, OK gives 95, which is above
        // 90, so it wraps to 0. At 85, ▶ gives 90, and a second ▶ stays at 90.
        PercentRow(
            OwnTVIcon.LAYERS, R.string.settings_bg_darken, R.string.settings_line_bg_darken,
            background.dimPct, 90, 5, pic, onSetDim, stepHints, preview,
        )
        // Blur goes from 0 to 100 in steps of 10. At 100, OK gives 110 and wraps to 0. At 0, ◀
        // stays at 0.
        PercentRow(
            OwnTVIcon.LAYERS, R.string.settings_bg_blur, R.string.settings_line_bg_blur,
            background.blurPct, 100, 10, pic, onSetBlur, stepHints, preview,
        )
        // A plain switch. OK sends the inverted current value, and the row stays enabled for every
        // background style.
        StageSettingRow(
            icon = OwnTVIcon.SUN,
            title = stringResource(R.string.settings_bg_accent_light),
            line = stringResource(R.string.settings_line_bg_accent_light),
            value = SettingValue.Switch(background.accentLight),
            onClick = { onSetAccentLight(!background.accentLight) },
            help = SettingHelp(
                title = stringResource(R.string.settings_bg_accent_light),
                body = stringResource(R.string.settings_line_bg_accent_light),
                hints = okHints,
                preview = preview,
            ),
        )
        StageSettingsHeading(stringResource(R.string.settings_glass_section), count = 2)
        val glassTitle = stringResource(R.string.settings_glass_section)
        val glassHelp = stringResource(R.string.settings_help_glass_chrome)
        // onToggleGlass takes no argument, so the caller decides the new state. When it is off,
        // the opacity row below is disabled.
        StageSettingRow(
            icon = OwnTVIcon.LAYERS,
            title = glassTitle,
            line = stringResource(R.string.settings_line_glass_switch),
            value = SettingValue.Switch(glassOn),
            onClick = onToggleGlass,
            help = SettingHelp(
                title = glassTitle + dotSeparator() + previewTitle,
                body = glassHelp,
                hints = okHints,
                preview = preview,
            ),
        )
        // Непрозрачность стекла: шаг 5 %, от 20 до 100; OK после 100 возвращает к 20.
        val opacityTitle = stringResource(R.string.settings_glass_opacity)
        // Worked values: at 95, OK gives 100. At 100, ▶ stays at 100. At 20, ◀ gives 15, which is
        // clamped to 20. A value off the 5-step grid such as 52 moves to 57 and stays off the grid
        // until it hits a clamp.
        StageSettingRow(
            icon = OwnTVIcon.LAYERS,
            title = opacityTitle,
            line = stringResource(R.string.settings_line_glass_opacity),
            value = if (glassOn) {
                // The percent is formatted through the settings_surface_transparency string, the
                // same string PercentRow uses for darken and blur.
                SettingValue.Stepper(stringResource(R.string.settings_surface_transparency, alphaPercent))
            } else {
                dimValue("—")
            },
            enabled = glassOn,
            onClick = { val n = alphaPercent + 5; onSetAlpha(if (n > 100) 20 else n) },
            help = SettingHelp(
                title = opacityTitle + dotSeparator() + previewTitle,
                body = glassHelp,
                hints = stepHints,
                preview = preview,
            ),
            onAdjust = { d -> onSetAlpha((alphaPercent + d * 5).coerceIn(20, 100)) },
        )
        val resetTitle = stringResource(R.string.common_reset)
        // The 50 here is a literal put into the row text only. It is not read from GlassConfig or
        // from what onReset does.
        val resetLine = stringResource(
            R.string.settings_line_glass_reset,
            stringResource(
                R.string.common_percent,
                50,
            ),
        )
        // A null value leaves the row without a value column, so only OK acts and no ◀ ▶ handler
        // is given.
        StageSettingRow(
            icon = OwnTVIcon.REFRESH,
            title = resetTitle,
            line = resetLine,
            value = null,
            onClick = onReset,
            help = SettingHelp(
                title = resetTitle,
                body = resetLine,
                hints = okHints,
                preview = preview,
            ),
        )
    }
}

/** Краткая сводка фона и стекла одной строкой. */
@Composable
internal fun glassBackgroundSummary(background: BackgroundConfig, glass: GlassConfig): String {
    // showsPicture is checked first, so a showing picture is summed up by its look name. Otherwise
    // PLAIN gives "plain" and any other style falls through to "stage".
    val bg = when {
        // This when is used as an expression over an enum, so it must stay exhaustive. A new
        // PictureLook entry will not compile until a branch is added here.
        background.showsPicture -> when (background.look) {
            PictureLook.SHARP -> stringResource(R.string.settings_bg_sharp)
            PictureLook.SOFT -> stringResource(R.string.settings_bg_soft)
            PictureLook.DARK -> stringResource(R.string.settings_bg_dark)
        }
        background.style == BackgroundStyle.PLAIN -> stringResource(R.string.settings_bg_plain)
        else -> stringResource(R.string.settings_bg_stage)
    }
    val glassPart =
        if (glass.enabled) {
            // glass.alpha is multiplied by 100 and rounded, for example 0.42 becomes 42, and the
            // result is put into the common percent string.
            stringResource(R.string.common_percent, (glass.alpha * 100).roundToInt())
        } else {
            stringResource(R.string.common_off)
        }
    // The result is the background part, the shared separator, then either the glass percent or
    // the "off" text.
    return bg + dotSeparator() + glassPart
}

// Значение строки приглушённым текстом в одну строку.
private fun dimValue(text: String) = SettingValue.Custom {
    Text(
        text,
        color = StageColors.Dim,
        style = stageText(18, 700),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Строка процента (затемнение, размытие): шаг [step], от 0 до [max]; OK после [max] возвращает к 0. */
@Composable
private fun PercentRow(
    icon: OwnTVIcon,
    @StringRes title: Int,
    @StringRes line: Int,
    value: Int,
    max: Int,
    step: Int,
    enabled: Boolean,
    onSet: (Int) -> Unit,
    hints: List<Pair<String, String>>,
    preview: @Composable () -> Unit,
) {
    val name = stringResource(title)
    val explain = stringResource(line)
    StageSettingRow(
        icon = icon,
        title = name,
        line = explain,
        value = if (enabled) {
            // A disabled row shows a dash instead of the number. The clicks still compute from
            // value, and StageSettingRow receives enabled to decide whether they fire.
            SettingValue.Stepper(stringResource(R.string.settings_surface_transparency, value))
        } else {
            dimValue("—")
        },
        enabled = enabled,
        onClick = { val n = value + step; onSet(if (n > max) 0 else n) },
        help = SettingHelp(title = name, body = explain, hints = hints, preview = preview),
        onAdjust = { d -> onSet((value + d * step).coerceIn(0, max)) },
    )
}

/**
 * Уменьшенный макет экрана «ТВ» 1920×1080 с текущим фоном и стеклом:
 * боковая навигация, список каналов и кадр справа.
 */
@Composable
internal fun GlassBackgroundPreview() {
    // The preview reads the home screen's live data, so the mock list shows the user's own recent
    // and favorite channels and trending artwork.
    val home = koinViewModel<HomeViewModel>()
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, and keeps
    // the last value when stopped.
    val ui by home.uiState.collectAsStateWithLifecycle()
    // Recent channels come first, then favorites. distinctBy keeps the first copy of each id, and
    // at most 8 are kept. Example: recent [A,B] and favorites [B,C] give [A,B,C]. The list is
    // rebuilt only when either source list changes.
    val channels = remember(ui.recentLive, ui.favoriteLive) {
        (ui.recentLive + ui.favoriteLive).distinctBy { it.id }.take(8)
    }
    // With no trending items this is null, and the right-hand frame stays a plain black box.
    val blurb = ui.trendingItems.firstOrNull()
    // The background and the blurred backdrop come from composition locals, not from the page's
    // parameters. The mock changes only once the caller's updated config reaches these locals.
    val bg = LocalBackground.current
    val blurred = LocalBlurredBackdrop.current
    val a = stageAccent
    val previewRim = StageColors.Ink.copy(alpha = 0.10f)

    Column(modifier = Modifier.padding(top = 16.mpx)) {
        val palette = LocalStagePalette.current
        // The box is sized to the full width at 16:9 and clipped to rounded corners.
        // BoxWithConstraints exposes maxWidth for the scale factor below.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(18.mpx))
                .background(stageTone(Color(0xFF05080A), palette.page))
                .drawBehind {
                    drawInnerRing(
                        previewRim,
                        1.mpx.toPx(),
                        18.mpx.toPx(),
                    )
                },
        ) {
            // This is the Dp÷Dp ratio of the real width to the design width. If maxWidth is
            // 960.mpx, s = 0.5 and every 1920-wide coordinate below is drawn at half size.
            val s = maxWidth / 1920.mpx
            // unbounded wrapContentSize together with requiredSize lets this box lay out at the
            // full 1920×1080 even when the parent is smaller. graphicsLayer then shrinks only the
            // drawing. The top-left transform origin keeps the scaled screen anchored at the
            // corner, where a centered origin would shift it off the parent's clip.
            Box(
                modifier = Modifier
                    .wrapContentSize(Alignment.TopStart, unbounded = true)
                    .requiredSize(1920.mpx, 1080.mpx)
                    .graphicsLayer {
                        scaleX = s
                        scaleY = s
                        transformOrigin = TransformOrigin(0f, 0f)
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // Картинка фона (если она показывается) и сценический фон поверх.
                if (bg.showsPicture) {
                    // The picture is drawn only when the config shows one. The stage background
                    // box that follows is drawn after it, so it sits on top.
                    BackgroundPicture(bg, blurred, Modifier.fillMaxSize())
                }
                Box(modifier = Modifier.fillMaxSize().stageBackground(a.accent))

                // Боковая навигация на стекле; третий пункт («ТВ») выделен акцентом.
                Column(
                    modifier = Modifier
                        .padding(start = 26.mpx, top = 230.mpx)
                        .width(60.mpx)
                        .stageGlass(30.mpx)
                        .padding(vertical = 18.mpx),
                    verticalArrangement = Arrangement.spacedBy(22.mpx),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Index 2 of this list is LIVE_TV, and only that icon gets the accent colour.
                    // Reordering the list moves the highlight.
                    val icons = listOf(
                        OwnTVIcon.SEARCH, OwnTVIcon.HOME, OwnTVIcon.LIVE_TV, OwnTVIcon.EPG,
                        OwnTVIcon.MOVIES, OwnTVIcon.SERIES, OwnTVIcon.DOWNLOADS,
                    )
                    icons.forEachIndexed { i, ic ->
                        OwnTVIcon(ic, if (i == 2) a.accent else StageColors.Muted, Modifier.size(26.mpx))
                    }
                }

                // Заголовок раздела и список каналов; второй канал подсвечен как выбранный.
                Text(
                    stringResource(R.string.common_nav_live_tv),
                    color = StageColors.Text,
                    style = stageText(46, 800, (-1f / 46f).em),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 128.mpx, top = 54.mpx),
                )
                // These offsets and widths are in the unscaled 1920×1080 space, so they shrink
                // along with s.
                Column(
                    modifier = Modifier
                        .padding(start = 112.mpx, top = 170.mpx)
                        .width(800.mpx),
                    verticalArrangement = Arrangement.spacedBy(8.mpx),
                ) {
                    // Only index 1 gets the focus ring and gradient, so with fewer than two
                    // channels nothing in the list is highlighted.
                    channels.forEachIndexed { i, ch ->
                        val active = i == 1
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(92.mpx)
                                .then(
                                    if (active) {
                                        // drawBehind comes before background in the chain, so the
                                        // ring is drawn first and the gradient is painted over it
                                        // within the same rounded shape radius.
                                        Modifier
                                            .drawBehind {
                                                drawOuterRing(
                                                    a.focus,
                                                    2.mpx.toPx(),
                                                    20.mpx.toPx(),
                                                    -2.mpx.toPx(),
                                                )
                                            }
                                            .background(
                                                Brush.horizontalGradient(
                                                    listOf(
                                                        a.accent.copy(alpha = 0.34f),
                                                        a.accent.copy(alpha = 0.14f),
                                                    )
                                                ),
                                                RoundedCornerShape(20.mpx),
                                            )
                                    } else {
                                        Modifier
                                    },
                                )
                                .padding(horizontal = 22.mpx),
                            horizontalArrangement = Arrangement.spacedBy(18.mpx),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A channel without a number shows its position in the mock list
                            // instead, starting at 1.
                            Text(
                                "${ch.number ?: (i + 1)}",
                                color = StageColors.Dim,
                                style = stageText(21, 700),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.width(52.mpx),
                            )
                            LivePlate(
                                logoUrl = ch.logoUrl,
                                width = 78.mpx,
                                height = 54.mpx,
                            )
                            Text(
                                ch.name,
                                color = StageColors.Text,
                                style = stageText(22, 700),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }

                // Кадр первого трендового элемента справа, на чёрной подложке.
                Box(
                    modifier = Modifier
                        .padding(start = 940.mpx, top = 120.mpx)
                        .size(916.mpx, 516.mpx)
                        .clip(RoundedCornerShape(28.mpx))
                        .background(Color.Black),
                ) {
                    // The artwork is cropped to fill the 916×516 frame, and the black background
                    // shows while it loads or if it fails.
                    blurb?.let {
                        AsyncImage(
                            model = backdropOf(it),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }

            }
        }
        // The note sits outside the scaled box, so it is laid out at normal size under the mock.
        Text(
            stringResource(R.string.settings_bg_preview_note),
            color = StageColors.Muted,
            style = stageText(15, 500),
            modifier = Modifier.padding(top = 10.mpx),
        )
    }
}
