/*
 * Draws one channel's row of the programme guide on a single Canvas, and provides the programme
 * detail popup and the catch-up player chooser that the popup opens. The strip turns times into x
 * positions with pxPerMinute and scrollPx. Before drawing the cells, it handles a focus time that
 * falls between programmes, and it falls back to a placeholder when nothing visible was drawn. The
 * detail popup shows a stored description at once or loads one on demand with produceState. It
 * routes catch-up through the configured player. With ASK it sets the local showPicker flag, which
 * composes CatchupPlayerChooser, and each choice clears that flag before running its action.
 */
package tv.own.owntv.features.epg

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.RecordingEntity
import tv.own.owntv.core.model.RecordingStatus
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.drawStageGlyph
import tv.own.owntv.ui.components.longPressMenuGuard
import tv.own.owntv.ui.format.rememberSystemTimeFormatter
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StagePopupButton
import tv.own.owntv.ui.stage.StagePopupOption
import tv.own.owntv.ui.stage.drawBoxShadow
import tv.own.owntv.ui.theme.LocalStagePalette
import tv.own.owntv.ui.theme.StageAccent
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.StagePalette
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText
import java.util.Locale

/**
 * Paints one channel's programme strip: the cells, the focus highlight
 * (also over an empty gap), status glyphs and time ranges.
 */
@Composable
fun ProgrammeStripCanvas(
    programmes: List<EpgProgrammeEntity>,
    windowStart: Long,
    windowEnd: Long,
    now: Long,
    focusTime: Long?,
    catchupIds: Set<Long>,
    recordingStarts: Set<Long>,
    reminderStarts: Set<Long>,
    scrollPx: Int,
) {
    // px is one mpx in pixels; every size in the draw pass is a multiple of it, so layout scales
    // with the stage unit.
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer(cacheSize = 64)
    val accent = stageAccent
    val px = with(density) { 1.mpx.toPx() }
    // Time maps to x as (ms - windowStart) / 60000 * pxPerMinute - scrollPx. For example, with 10
    // px per minute and no scroll, a programme starting 30 minutes into the window begins at 300
    // px, plus the 3 mpx inset.
    val pxPerMinute = with(density) { GuideGridDefaults.pxPerMin.toPx() }
    val titleStyleBase = stageText(18, 700)
        .copy(textDirection = TextDirection.Content)
    val timeStyle = stageText(14, 400)
        .copy(fontFeatureSettings = "tnum", textDirection = TextDirection.Content)
    val timeFormatter = rememberSystemTimeFormatter()
    // One range label per programme, formatted once outside the draw pass.
    val rangeTemplate = stringResource(R.string.content_live_time_range_plain)
    // rangeTexts is index-aligned with programmes, and the loop below reads it by the same index
    // i. It is rebuilt only when the list, formatter or template changes.
    val rangeTexts = remember(programmes, timeFormatter, rangeTemplate) {
        programmes.map {
            // The template receives the start time first and the stop time second, both already
            // formatted by the system time formatter.
            String.format(Locale.ROOT, rangeTemplate, timeFormatter(it.startMs), timeFormatter(it.stopMs))
        }
    }
    val recordingTint = Color(0xFFFF5B5B)
    val catchupTint = StageColors.Text
    val secondaryTint = StageColors.Dim
    val pageBackgroundTone = StageColors.Ink
    // Read here because the draw pass below can't read composition locals.
    val palette = LocalStagePalette.current
    // The same label serves the focused empty gap and the whole-strip empty state.
    val emptyLabel = stringResource(R.string.content_epg_no_programme)
    Canvas(Modifier.fillMaxSize()) {
        // Shadows and focus rings spill past the strip, so the clip is generous.
        clipRect(left = 0f, top = -size.height, right = size.width + 40f * px, bottom = size.height * 2f) {
            val corner = CornerRadius(14f * px)
            // prevStop begins at windowStart and advances to each kept cell's end, so an
            // overlapping programme is trimmed to start where the previous one stopped.
            var prevStop = windowStart
            // drewAny records whether any gap or cell landed on screen; if it is still false after
            // the loop, the placeholder is drawn.
            var drewAny = false
            // Focus sits in a gap between programmes: highlight the empty stretch.
            if (focusTime != null && programmes.none { it.startMs <= focusTime && focusTime < it.stopMs }) {
                // The gap runs from the stop of the last programme in list order that ended by
                // focusTime to the start of the first one beginning after it. For example, with
                // programmes 10:00–11:00 and 11:30–12:00 and focus at 11:10, the gap is
                // 11:00–11:30. Missing neighbours fall back to the window edges.
                val gapStart = (programmes.lastOrNull { it.stopMs <= focusTime }?.stopMs ?: windowStart)
                    .coerceAtLeast(windowStart)
                val gapEnd = (programmes.firstOrNull { it.startMs > focusTime }?.startMs ?: windowEnd)
                    .coerceAtMost(windowEnd)
                // Gap edges get the same 3 mpx inset as cells, then are clamped to the visible
                // range 0..width.
                val gapLeft = ((gapStart - windowStart) / 60_000f * pxPerMinute - scrollPx + 3f * px)
                    .coerceAtLeast(0f)
                val gapRight = ((gapEnd - windowStart) / 60_000f * pxPerMinute - scrollPx - 3f * px)
                    .coerceAtMost(size.width)
                // The check is false when the gap has scrolled fully off screen or has no width,
                // and then nothing is drawn for it.
                if (gapRight > gapLeft) {
                    val rect = Rect(gapLeft, 0f, gapRight, size.height)
                    // A focused gap looks exactly like a focused cell: accent glow, accent fill
                    // and the focus ring.
                    drawBoxShadow(accent.accent.copy(alpha = 0.4f), 34f * px, corner.x, 12f * px, bounds = rect)
                    drawRoundRect(accent.accent, Offset(gapLeft, 0f), Size(gapRight - gapLeft, size.height), corner)
                    focusRing(palette, px, accent, gapLeft, gapRight - gapLeft, size.height, corner)
                    val gapLayout = textMeasurer.measure(
                        text = emptyLabel,
                        style = timeStyle.copy(color = accent.onAccent),
                        maxLines = 1,
                        softWrap = false,
                    )
                    // The label sits 14 mpx in from the gap's left edge and is centred vertically.
                    drawText(
                        gapLayout,
                        topLeft = Offset(gapLeft + 14f * px, (size.height - gapLayout.size.height) / 2f),
                    )
                    drewAny = true
                }
            }
            programmes.forEachIndexed { i, programme ->
                // Clamp to the window and never start before the previous cell's end.
                val start = maxOf(programme.startMs.coerceIn(windowStart, windowEnd), prevStop)
                val end = programme.stopMs.coerceIn(windowStart, windowEnd)
                // A programme outside the window, or one fully covered by earlier ones, is skipped
                // without moving prevStop.
                if (end <= start) return@forEachIndexed
                // prevStop advances before the on-screen test, so cells scrolled out of view still
                // trim the ones after them.
                prevStop = end
                val x = (start - windowStart) / 60_000f * pxPerMinute - scrollPx + 3f * px
                // Each cell loses 3 mpx on both sides, which leaves a 6 mpx gap between
                // neighbours.
                val w = (end - start) / 60_000f * pxPerMinute - 6f * px
                if (w <= 0f || x + w <= 0f || x >= size.width) return@forEachIndexed
                drewAny = true

                // Focus, now and past use the unclamped programme times, so a cell cut at the
                // window edge still highlights correctly.
                val isFocused = focusTime != null && programme.startMs <= focusTime && focusTime < programme.stopMs
                val isNow = now < programme.stopMs && programme.startMs <= now
                // Ended programmes are drawn at half alpha, except the focused one.
                val past = !isFocused && programme.stopMs <= now
                val alpha = if (past) 0.5f else 1f

                if (isFocused) {
                    val rect = Rect(x, 0f, x + w, size.height)
                    drawBoxShadow(accent.accent.copy(alpha = 0.4f), 34f * px, corner.x, 12f * px, bounds = rect)
                    drawRoundRect(accent.accent, Offset(x, 0f), Size(w, size.height), corner)
                    focusRing(palette, px, accent, x, w, size.height, corner)
                } else {
                    // Unfocused cells get a faint ink fill: 0.085 for the airing programme, 0.045
                    // otherwise, and half of that when past.
                    drawRoundRect(
                        color = pageBackgroundTone.copy(alpha = (if (isNow) 0.085f else 0.045f) * alpha),
                        topLeft = Offset(x, 0f),
                        size = Size(w, size.height),
                        cornerRadius = corner,
                    )
                }

                val title = programme.title
                // When a cell starts left of the viewport, text is pinned to x = 0, so the title
                // stays readable while scrolled.
                val titleLeft = maxOf(x, 0f)
                // The title gets the visible cell width minus 14 mpx of padding on each side. For
                // example, x = -50 and w = 200 gives titleLeft 0 and a width of 150 - 28 mpx. At 4
                // px or less, the title, glyphs and time are all skipped.
                val maxTitleWidth = (x + w - titleLeft - 28f * px).toInt()
                if (maxTitleWidth <= 4) return@forEachIndexed
                val titleColor = if (isFocused) accent.onAccent else catchupTint.copy(alpha = alpha)
                // The original index i still matches rangeTexts, because skipped programmes
                // consume their index too.
                val time = rangeTexts[i]
                // On the accent fill, the time label is 60% black instead of the dim tone.
                val timeColor = if (isFocused) Color.Black.copy(alpha = 0.6f) else secondaryTint.copy(alpha = alpha)
                val accentColor = if (isFocused) accent.onAccent else accent.accent.copy(alpha = alpha)
                val titleLayout = textMeasurer.measure(
                    text = title,
                    style = titleStyleBase.copy(color = titleColor),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    constraints = Constraints(maxWidth = maxTitleWidth),
                )
                drawText(titleLayout, topLeft = Offset(titleLeft + 14f * px, 8f * px))
                val iconSize = 14f * px
                var cx = titleLeft + 14f * px
                // The glyph and time row starts 3 mpx below the measured title box.
                val iconY = 8f * px + titleLayout.size.height + 3f * px
                // Glyphs line up after each other and stop where the cell ends.
                fun drawIcon(icon: OwnTVIcon, color: Color, filled: Boolean) {
                    // A glyph is dropped if it would pass the cell's right padding. All glyphs
                    // share one size, so once one is dropped, every later one is dropped too.
                    if (cx + iconSize > x + w - 14f * px) return
                    drawStageGlyph(icon, color, Offset(cx, iconY + 2f * px), iconSize, filled)
                    cx += iconSize + 8f * px
                }
                // Recordings and reminders match on the programme's start time, while catch-up
                // matches on the programme id.
                if (programme.startMs in recordingStarts) {
                    drawIcon(OwnTVIcon.REC, if (isFocused) accent.onAccent else recordingTint.copy(alpha = alpha), true)
                }
                if (programme.startMs in reminderStarts) {
                    drawIcon(OwnTVIcon.BELL, accentColor, false)
                }
                if (programme.id in catchupIds) {
                    drawIcon(OwnTVIcon.REWIND, accentColor, false)
                }
                // The time text takes whatever width remains after the glyphs, starting at cx,
                // which is the 14 mpx padding when no glyph was drawn.
                val maxTimeWidth = (x + w - 14f * px - cx).toInt()
                if (maxTimeWidth > 4) {
                    val timeLayout = textMeasurer.measure(
                        text = time,
                        style = timeStyle.copy(color = timeColor),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        constraints = Constraints(maxWidth = maxTimeWidth),
                    )
                    drawText(timeLayout, topLeft = Offset(cx, iconY))
                }
            }

            // The placeholder spans the full strip with the same 3 mpx inset as cells; its label
            // sits at 17 mpx, which is the inset plus the 14 mpx text padding.
            if (!drewAny) {
                drawRoundRect(
                    color = pageBackgroundTone.copy(alpha = 0.03f),
                    topLeft = Offset(3f * px, 0f),
                    size = Size(size.width - 6f * px, size.height),
                    cornerRadius = corner,
                )
                val emptyLayout = textMeasurer.measure(
                    text = emptyLabel,
                    style = timeStyle.copy(color = secondaryTint),
                    maxLines = 1,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                )
                drawText(
                    emptyLayout,
                    topLeft = Offset(17f * px, (size.height - emptyLayout.size.height) / 2f),
                )
            }
        }
    }
}

/**
 * Focus ring drawn just outside a cell's bounds.
 */
private fun DrawScope.focusRing(
    palette: StagePalette,
    px: Float,
    accent: StageAccent,
    cellLeft: Float,
    cellWidth: Float,
    cellHeight: Float,
    corner: CornerRadius,
) {
    // Each 2.5 mpx stroke is centred on a rect grown by its offset. The page-coloured stroke at
    // 1.25 covers 0–2.5 mpx outside the cell, and the accent stroke at 3.75 covers 2.5–5 mpx.
    // Corner radii grow by the same offset, so the rings stay concentric.
    if (palette.isLight) {
        // Double ring on light palettes: a page-coloured gap, then the accent stroke.
        listOf(palette.page to 1.25f * px, accent.accent to 3.75f * px).forEach { (color, stroke) ->
            drawRoundRect(
                color = color,
                topLeft = Offset(cellLeft - stroke, -stroke),
                size = Size(cellWidth + stroke * 2f, cellHeight + stroke * 2f),
                cornerRadius = CornerRadius(corner.x + stroke),
                style = Stroke(width = 2.5f * px),
            )
        }
        return
    }
    // On dark palettes a single 2 mpx accent.focus stroke centred 1 mpx out covers 0–2 mpx outside
    // the cell.
    drawRoundRect(
        color = accent.focus,
        topLeft = Offset(cellLeft - px, -px),
        size = Size(cellWidth + px * 2f, cellHeight + px * 2f),
        cornerRadius = CornerRadius(corner.x + px),
        style = Stroke(width = 2f * px),
    )
}

/**
 * Programme details popup: the description (loaded on demand when the
 * programme has none), a recording clash warning, and watch, catch-up,
 * record, favourite and close buttons.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProgrammeDetailDialog(
    channelName: String,
    programme: EpgProgrammeEntity,
    loadDescription: suspend (programmeId: Long) -> String,
    canCatchup: Boolean,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onWatch: () -> Unit,
    onPlayCatchup: () -> Unit,
    onDismiss: () -> Unit,
    /** Configured catch-up player — ASK shows the chooser below first. */
    catchupPlayer: tv.own.owntv.core.settings.SettingsRepository.CatchupPlayer =
        tv.own.owntv.core.settings.SettingsRepository.CatchupPlayer.INTERNAL,
    onPlayCatchupExternal: () -> Unit = {},
    /** Compact text and buttons. */
    compact: Boolean = false,
    /** Show the record buttons at all. */
    canRecord: Boolean = false,
    /** Existing recording of THIS programme, if any — drives the
     *  record/stop/cancel button. */
    recording: RecordingEntity? = null,
    /** Name of a clashing recording; the warning shows only while
     *  [recording] is null. */
    clashWith: String? = null,
    onRecord: () -> Unit = {},
    onStopRecording: () -> Unit = {},
    onCancelRecording: () -> Unit = {},
    /** A series rule already covers this programme —
     *  the button flips to "Stop series". */
    seriesRuleActive: Boolean = false,
    onRecordSeries: () -> Unit = {},
    onStopSeries: () -> Unit = {},
) {
    // The stored description is the initial value, so it shows at once. The producer restarts only
    // when programme.id changes, and until loadDescription returns, a programme without a
    // description shows no text.
    val description: String? by produceState<String?>(
        programme.description,
        programme.id,
    ) {
        if (programme.description != null) {
            value = programme.description
        } else {
            // A blank result from the loader is treated like no description and hides the text
            // below.
            value = loadDescription(programme.id)
        }
    }
    val timeFormatter = rememberSystemTimeFormatter()
    val watchFocus = remember { FocusRequester() }
    // Focus is requested once on first composition; runCatching swallows the failure if the
    // requester is not yet attached.
    LaunchedEffect(Unit) { runCatching { watchFocus.requestFocus() } }

    // ASK chooser state — only consulted when canCatchup (the buttons
    // themselves are hidden otherwise).
    var showPicker by remember { mutableStateOf(false) }
    // The chooser is composed next to the popup while showPicker is set, and each option closes it
    // before starting playback.
    if (showPicker) {
        CatchupPlayerChooser(
            onInternal = {
                showPicker = false
                onPlayCatchup()
            },
            onExternal = {
                showPicker = false
                onPlayCatchupExternal()
            },
            onDismiss = { showPicker = false },
        )
    }

    // The eyebrow is the channel name in upper case, and the body is the formatted start–stop
    // range.
    StagePopup(
        onDismiss = onDismiss,
        title = programme.title,
        modifier = Modifier.longPressMenuGuard(),
        eyebrow = channelName.uppercase(),
        eyebrowAccent = true,
        body = stringResource(
            R.string.content_epg_time_range,
            timeFormatter(programme.startMs),
            timeFormatter(programme.stopMs),
        ),
        width = 1008.mpx,
    ) {
        // Back dismisses the whole detail dialog through onDismiss.
        BackHandler(onBack = onDismiss)
        if (!description.isNullOrBlank()) {
            Text(text = description ?: "", color = StageColors.Muted, style = stageText(18, 400))
        }
        // The clash warning appears only when recording is allowed, a clash name exists and this
        // programme has no recording. Compact mode uses a smaller, bolder style.
        if (canRecord && clashWith != null && recording == null) {
            Spacer(Modifier.height(14.mpx))
            Text(
                text = stringResource(R.string.recording_clash_with, clashWith),
                color = StageColors.Danger,
                style = if (compact) stageText(15, 500) else stageText(18, 400),
            )
        }
        Spacer(Modifier.height(24.mpx))
        // Buttons align to the right and wrap onto new rows with 14 mpx spacing both ways.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.mpx, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(14.mpx),
        ) {
            if (canCatchup) {
                // The player setting picks the route: ASK opens the chooser, while INTERNAL and
                // EXTERNAL start playback directly.
                val startCatchup: () -> Unit = {
                    when (catchupPlayer) {
                        tv.own.owntv.core.settings.SettingsRepository.CatchupPlayer.ASK -> showPicker = true
                        tv.own.owntv.core.settings.SettingsRepository.CatchupPlayer.INTERNAL -> onPlayCatchup()
                        tv.own.owntv.core.settings.SettingsRepository.CatchupPlayer.EXTERNAL -> onPlayCatchupExternal()
                    }
                }
                // The primary action takes the initial focus: either the
                // start-catchup button, or watch-live when there is no catch-up.
                StagePopupButton(
                    label = stringResource(R.string.content_epg_watch_start),
                    onClick = startCatchup,
                    modifier = Modifier.focusRequester(watchFocus),
                    icon = OwnTVIcon.PLAY,
                    compact = compact,
                )
                StagePopupButton(
                    label = stringResource(R.string.content_epg_watch_channel),
                    onClick = onWatch,
                    primary = false,
                    compact = compact,
                )
            } else {
                StagePopupButton(
                    label = stringResource(R.string.content_epg_watch_channel),
                    onClick = onWatch,
                    modifier = Modifier.focusRequester(watchFocus),
                    icon = OwnTVIcon.PLAY,
                    compact = compact,
                )
            }
            // pastCatchupWindow compares the stop time with the wall clock at composition, so its
            // value changes only when the dialog recomposes.
            val pastCatchupWindow =
                programme.stopMs <= System.currentTimeMillis()
            if (canRecord) {
                // With status RECORDING the button stops the recording, and with SCHEDULED it
                // cancels it. Any other status, or no recording, shows a record button labelled as
                // a from-archive recording once the programme has ended.
                when (recording?.status) {
                    RecordingStatus.RECORDING -> StagePopupButton(
                        label = stringResource(R.string.recording_stop),
                        onClick = onStopRecording,
                        primary = false,
                        compact = compact,
                    )
                    RecordingStatus.SCHEDULED -> StagePopupButton(
                        label = stringResource(R.string.common_cancel),
                        onClick = onCancelRecording,
                        primary = false,
                        compact = compact,
                    )
                    else -> StagePopupButton(
                        label = stringResource(
                            if (pastCatchupWindow) R.string.recording_from_archive
                            else R.string.recording_record,
                        ),
                        onClick = onRecord,
                        primary = false,
                        compact = compact,
                    )
                }
            }
            // The series button is offered only for programmes that have not ended yet, and it
            // flips between stopping and creating a rule.
            if (canRecord && !pastCatchupWindow) {
                StagePopupButton(
                    label = stringResource(
                        if (seriesRuleActive) R.string.recording_stop_series
                        else R.string.recording_record_series,
                    ),
                    onClick = if (seriesRuleActive) onStopSeries else onRecordSeries,
                    primary = false,
                    compact = compact,
                )
            }
            // The label flips with isFavorite, and the same callback handles both directions.
            StagePopupButton(
                label = stringResource(if (isFavorite) R.string.content_epg_unfavourite else R.string.content_epg_favourite),
                onClick = onToggleFavorite,
                primary = false,
                icon = OwnTVIcon.FAVORITE,
                compact = compact,
            )
            StagePopupButton(
                label = stringResource(R.string.settings_close),
                onClick = onDismiss,
                primary = false,
                compact = compact,
            )
        }
    }
}

/**
 * Chooser shown when catch-up is started with the player preference on ASK;
 * the own-player option takes focus first.
 */
@Composable
fun CatchupPlayerChooser(
    onInternal: () -> Unit,
    onExternal: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The own-player option takes focus first, and runCatching covers a requester that is not
    // attached yet.
    val internalFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { internalFocus.requestFocus() } }
    // The cancel button in the buttons slot, like Back, closes only the chooser and starts no
    // playback.
    StagePopup(
        onDismiss = onDismiss,
        title = stringResource(R.string.settings_catchup_player),
        body = stringResource(R.string.content_epg_player_choice_description),
        width = 700.mpx,
        buttons = {
            StagePopupButton(label = stringResource(R.string.common_cancel), onClick = onDismiss, primary = false)
        },
    ) {
        // Back closes only this chooser while it is shown.
        BackHandler(onBack = onDismiss)
        StagePopupOption(
            title = stringResource(R.string.content_epg_own_player),
            onClick = onInternal,
            modifier = Modifier.focusRequester(internalFocus),
            leading = {
                val tint = StageColors.Text
                Canvas(Modifier.size(20.mpx)) {
                    // The glyph fills the 20 mpx canvas, sized by its smaller side.
                    drawStageGlyph(OwnTVIcon.PLAY, tint, Offset.Zero, size.minDimension, false)
                }
            },
        )
        StagePopupOption(
            title = stringResource(R.string.content_epg_external_player),
            onClick = onExternal,
            leading = {
                val tint = StageColors.Text
                Canvas(Modifier.size(20.mpx)) {
                    // The external option draws the same PLAY glyph as the own-player option and
                    // differs only in its title.
                    drawStageGlyph(OwnTVIcon.PLAY, tint, Offset.Zero, size.minDimension, false)
                }
            },
        )
    }
}
