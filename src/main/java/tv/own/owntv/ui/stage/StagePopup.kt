package tv.own.owntv.ui.stage

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.tv.material3.ProvideTextStyle
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import tv.own.owntv.R
import tv.own.owntv.ui.components.LocalTvImeMetrics
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.OwnTVPopup
import tv.own.owntv.ui.components.enterFocus
import tv.own.owntv.ui.components.trapAllFocusExit
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.mpxSp
import tv.own.owntv.ui.theme.stageText

/*
 * The OwnTV popup family.
 *
 * Three pieces: [StagePopup] (chrome — scrim, raised glass card, optional eyebrow +
 * title + body, content slot, end-aligned buttons); its child builders —
 * [StagePopupOption] / [StagePopupRadio] / [StagePopupCheck] / [StagePopupIcon] /
 * [StagePopupDivider] / [StagePopupLabel] — so every popup shares one interactive row;
 * and the canned [StageConfirm] / [StageNotice] dialogs.
 */

/**
 * An optional heading shown above a popup's title. [StagePopup], [StageConfirm] and
 * [StageNotice] read it as their default eyebrow. Null = no heading.
 */
val LocalPopupEyebrow = staticCompositionLocalOf<String?> { null }

/**
 * The shell popups hang off: a full-screen scrim with one raised glass card inside.
 * It owns the keyboard reservation: while the IME is visible the card is anchored to the
 * top and its height is capped so it ends above the keyboard.
 */
@Composable
fun StagePopup(
    onDismiss: () -> Unit,
    title: String?,
    modifier: Modifier = Modifier,
    eyebrow: String? = LocalPopupEyebrow.current,
    eyebrowAccent: Boolean = false,
    eyebrowIcon: OwnTVIcon? = null,
    body: String? = null,
    width: Dp = 880.mpx,
    scroll: Boolean = true,
    dismissOnBackPress: Boolean = true,
    buttons: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    OwnTVPopup(
        onDismissRequest = onDismiss,
        dismissOnBackPress = dismissOnBackPress,
        stageLayout = true,
    ) {
        val inside = remember { FocusRequester() }
        var holdsFocus by remember { mutableStateOf(false) }
        // Focus enters the card unless the popup placed it itself.
        LaunchedEffect(Unit) { enterFocus(inside, { holdsFocus }) }
        val ime = LocalTvImeMetrics.current
        // Used to convert the keyboard top from px to dp.
        val density = LocalDensity.current
        BoxWithConstraints(
            // A popup is an overlay, not a destination: give focus nowhere to leak to.
            modifier = Modifier
                .fillMaxSize()
                .background(StageColors.Scrim)
                .onFocusChanged { holdsFocus = it.hasFocus }
                .focusRequester(inside)
                .trapAllFocusExit()
                .focusGroup(),
            contentAlignment = if (ime.visible) {
                // With the keyboard visible the card anchors to the top so its height cap can end
                // above the keyboard.
                androidx.compose.ui.Alignment.TopCenter
            } else {
                androidx.compose.ui.Alignment.Center
            },
        ) {
            val edge = 40.mpx
            // With the keyboard up, the card's top sits at edge (the padding applied below), so
            // the room is the keyboard top in dp minus that padding minus a 24.mpx gap. For
            // example, a keyboard top of 600 with edge 40 leaves 600 − 40 − 24 = 536.
            val room = if (ime.visible) {
                // Reserve exactly the band that ends where the keyboard begins.
                density.run { ime.keyboardTopPx.toDp() } - edge - 24.mpx
            } else {
                // Without the keyboard the card is centred, so it gives up an edge above and
                // below.
                maxHeight - edge * 2
            }
            // The card never runs past the side edges. For example, the default 880 on an 800-wide
            // screen with edge 40 becomes 800 − 80 = 720.
            val cardWidth = width.coerceAtMost(maxWidth - edge * 2)

            // Modifier order matters here. The top padding sits outside the card. The glass is
            // drawn before the scroll, so the card stays put while its content moves. The 30.mpx
            // padding comes after the scroll, so it scrolls with the content.
            Column(
                modifier = modifier
                    .padding(top = if (ime.visible) edge else 0.mpx)
                    .width(cardWidth)
                    .heightIn(max = room.coerceAtLeast(120.mpx))
                    .stageGlass(30.mpx, true)
                    .let { if (scroll) it.verticalScroll(rememberScrollState()) else it }
                    .padding(30.mpx),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                StagePopupHeading(title, eyebrow, eyebrowAccent, eyebrowIcon, body)

                // The default text style applies only to the content slot; the heading and buttons
                // set their own styles.
                ProvideTextStyle(stageText(19, 500)) { content() }

                if (buttons != null) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 24.mpx),
                        horizontalArrangement = Arrangement.spacedBy(14.mpx, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically,
                    ) { buttons() }
                }
            }
        }
    }
}

/**
 * The canned confirmation. [focusCancel] focuses Cancel instead of the confirm button,
 * which is what you want for a destructive act.
 *
 * [cancel] defaults to the "Cancel" string resource.
 */
@Composable
fun StageConfirm(
    title: String,
    body: String?,
    confirm: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    cancel: String = stringResource(R.string.common_cancel),
    focusCancel: Boolean = false,
    eyebrow: String? = LocalPopupEyebrow.current,
    width: Dp = 760.mpx,
    // Back cancels unless the caller says otherwise.
    onBack: () -> Unit = onCancel,
    modifier: Modifier = Modifier,
) {
    // Focus belongs to the dialog, not the screen behind it.
    val first = remember { FocusRequester() }
    // requestFocus throws if the requester is not yet attached to a composed node. The 60 ms delay
    // lets the popup compose first, and runCatching drops a failed request rather than crashing
    // the dialog.
    LaunchedEffect(Unit) {
        delay(60)
        runCatching { first.requestFocus() }
    }
    // Back and scrim dismissal go to onBack, which is onCancel unless the caller passes something
    // else.
    StagePopup(
        onDismiss = onBack,
        title = title,
        modifier = modifier,
        eyebrow = eyebrow,
        body = body,
        width = width,
        buttons = {
            // The negative anchors LEFT, the positive RIGHT, regardless of which one holds
            // focus; `focusCancel` decides which of the two REQUESTS it on spawn.
            StageButton(
                cancel,
                onCancel,
                Modifier.let { if (focusCancel) it.focusRequester(first) else it },
                height = 56.mpx,
                fontSize = 19,
            )
            StageButton(
                confirm,
                onConfirm,
                Modifier.let { if (!focusCancel) it.focusRequester(first) else it },
                height = 56.mpx,
                fontSize = 19,
                primary = true,
            )
        },
    )
}

/** A confirm is one answer. A notice is one acknowledgement, so it carries one button. */
@Composable
fun StageNotice(
    title: String,
    body: String?,
    onDismiss: () -> Unit,
    ok: String = stringResource(R.string.common_ok),
    eyebrow: String? = LocalPopupEyebrow.current,
) {
    // A notice has one button, so the requester is always attached to it, and focus lands on OK
    // after the same 60 ms delay.
    val first = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        delay(60)
        runCatching { first.requestFocus() }
    }
    StagePopup(
        onDismiss = onDismiss,
        title = title,
        eyebrow = eyebrow,
        body = body,
        width = 760.mpx,
        buttons = {
            StageButton(
                ok,
                onDismiss,
                Modifier.focusRequester(first),
                height = 56.mpx,
                fontSize = 19,
                primary = true,
            )
        },
    )
}

/**
 * The chrome block at the top of every popup: an eyebrow row (nothing when absent), the
 * title and the body line. A spacer follows only when at least one of them is present, so
 * a content-only popup does not grow a gap.
 */
@Composable
private fun StagePopupHeading(
    title: String?,
    eyebrow: String?,
    accent: Boolean,
    icon: OwnTVIcon?,
    body: String?,
) {
    val a = stageAccent
    if (eyebrow != null) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                OwnTVIcon(
                    icon,
                    if (accent) a.accent else StageColors.Dim,
                    Modifier.size(20.mpx),
                )
            }
            // An accent eyebrow uses a larger bold style. A plain one is smaller and tracked at
            // 0.12 em in the dim colour.
            Text(
                text = eyebrow,
                color = if (accent) a.accent else StageColors.Dim,
                style = if (accent) stageText(19, 700) else stageText(15, 800, 0.12.em),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    // The 6.mpx gap appears only when an eyebrow row sits above the title.
    if (title != null) {
        Text(
            text = title,
            color = StageColors.Text,
            style = stageText(38, 800, (-0.5).mpxSp),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = if (eyebrow != null) 6.mpx else 0.mpx),
        )
    }
    if (body != null) {
        Text(
            text = body,
            color = StageColors.Muted,
            style = stageText(18, 400).copy(lineHeight = 26.1f.mpxSp),
            modifier = Modifier.padding(top = 10.mpx),
        )
    }
    // One trailing 22.mpx spacer serves all three heading parts, placed after whichever of them is
    // last.
    if (title != null || body != null || eyebrow != null) {
        // A content-only popup with no eyebrow, title or body gets no spacer at all.
        Box(Modifier.height(22.mpx))
    }
}

// ── Popup rows ────────────────────────────────────────────────────────────────────────────

/**
 * One interactive row of a popup.
 *
 * - [trailing]   a toggle, a check, a radio — painted by `focused`.
 * - [enabled]=false greys the row whole rather than removing it.
 * - [onLongClick]  an optional long-press action.
 */
@Composable
fun StagePopupOption(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    value: String? = null,
    enabled: Boolean = true,
    onLongClick: (() -> Unit)? = null,
    danger: Boolean = false,
    /** Recolours the title with the accent while the row is unfocused. [danger] wins. */
    chosen: Boolean = false,
    leading: (@Composable RowScope.(focused: Boolean) -> Unit)? = null,
    trailing: (@Composable RowScope.(focused: Boolean) -> Unit)? = null,
) {
    val a = stageAccent
    // Rows with a subtitle get a taller minimum height (76 against 62) to fit its two extra lines.
    StageSurface(
        onClick = onClick,
        radius = 18.mpx,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (subtitle != null) 76.mpx else 62.mpx)
            .alpha(if (enabled) 1f else 0.45f),
        focus = StageFocus.FX,
        enabled = enabled,
        onLongClick = onLongClick,
    ) { focused ->
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 22.mpx, vertical = 10.mpx),
            horizontalArrangement = Arrangement.spacedBy(18.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Leading and trailing slots receive focused so their glyphs can recolour with the
            // row.
            leading?.invoke(this, focused)
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    color = when {
                        // Danger is checked first, so it overrides chosen. Chosen recolours the
                        // title only while unfocused; a focused chosen row uses the normal text
                        // colour.
                        danger -> StageColors.Danger  // even unfocused
                        chosen && !focused -> a.accent
                        else -> StageColors.Text
                    },
                    style = stageText(21, 600),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (subtitle != null) {
                    Text(
                        subtitle,
                        color = StageColors.Muted,
                        style = stageText(15, 500),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The current value, shown in the accent with a trailing chevron.
            value?.let {
                // The value is ellipsized to one line. The title column holds weight 1, so the
                // title gives up width before the value does.
                Text(
                    text = "$it ›",
                    color = a.accent,
                    style = stageText(18, 700),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            trailing?.invoke(this, focused)
        }
    }
}

/**
 * The single-select glyph: a thick ring (white when focused, accent otherwise) when on,
 * a thin dim ring when off.
 */
@Composable
fun StagePopupRadio(on: Boolean, focused: Boolean) {
    val a = stageAccent
    val dim = StageColors.Dim
    Box(
        Modifier.size(24.mpx).drawBehind {
            // The ring radius is half the box's shorter side, which is 12.mpx for the 24.mpx box.
            val r = size.minDimension / 2f
            if (on) {
                drawInnerRing(if (focused) Color.White else a.accent, 7.mpx.toPx(), r)
            } else {
                drawInnerRing(dim, 2.mpx.toPx(), r)
            }
        },
    )
}

@Composable
fun StagePopupCheck(on: Boolean, focused: Boolean) {
    val a = stageAccent
    val fill = if (focused) Color.White else a.accent
    val dim = StageColors.Dim
    Box(
        modifier = Modifier
            .size(24.mpx)
            .drawBehind {
                // A 7.mpx corner radius on a 24.mpx box keeps the check visibly square-ish rather
                // than round.
                val r = 7.mpx.toPx()
                if (on) {
                    drawRoundRect(color = fill, cornerRadius = CornerRadius(r, r))
                } else {
                    // When off, the box is only a 2.mpx stroked outline with no fill.
                    drawRoundRect(color = dim, cornerRadius = CornerRadius(r, r), style = Stroke(2.mpx.toPx()))
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        if (on) {
            // The check inverts the fill. A focused box is white, so the check is drawn in the
            // accent; otherwise the fill is the accent and the check is onAccent.
            OwnTVIcon(OwnTVIcon.CHECK, if (focused) a.accent else a.onAccent, Modifier.size(17.mpx))
        }
    }
}

@Composable
fun StagePopupIcon(icon: OwnTVIcon, tint: Color = StageColors.Text) {
    OwnTVIcon(icon, tint, Modifier.size(21.mpx))
}

/** The hairline between option groups. One source, so a group break never restyles. */
@Composable
fun StagePopupDivider() {
    Box(
        Modifier.padding(vertical = 18.mpx).fillMaxWidth().height(1.mpx)
            .background(StageColors.Ink.copy(alpha = 0.1f)),
    )
}

/** A small quiet eyebrow above a group of rows. */
@Composable
fun StagePopupLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        color = StageColors.Dim,
        style = stageText(14, 800, 0.12.em),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier.padding(top = 6.mpx, bottom = 10.mpx),
    )
}

/**
 * A pill button for popup content. [compact] shrinks its padding, gap, icon and label.
 */
@Composable
fun StagePopupButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    icon: OwnTVIcon? = null,
    enabled: Boolean = true,
    onLongClick: (() -> Unit)? = null,
    compact: Boolean = false,
) {
    val a = stageAccent
    val shape = RoundedCornerShape(14.dp)
    // A primary action rests tinted with the accent, otherwise a faint ink ghost.
    val rest = if (primary) a.accent.copy(alpha = 0.2f) else StageColors.Ink.copy(alpha = 0.08f)
    StageSurface(
        onClick = onClick,
        radius = 14.dp,
        modifier = modifier.then(if (!enabled) Modifier.alpha(0.45f) else Modifier),
        background = Modifier.background(rest, shape),
        enabled = enabled,
        onLongClick = onLongClick,
        contentAlignment = Alignment.Center,
    ) { focused ->
        val fg = when {
            // Focus wins over primary, so every focused pill draws its label in onAccent.
            focused -> a.onAccent
            primary -> a.accent
            else -> StageColors.Text
        }
        val contentPadH = if (compact) 13.dp else 22.dp
        val contentPadV = if (compact) 6.dp else 12.dp
        val gap = if (compact) 6.dp else 10.dp
        Row(
            Modifier.padding(horizontal = contentPadH, vertical = contentPadV),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The glyph follows the label colour, so it flips to `onAccent` on focus too.
            icon?.let { OwnTVIcon(it, fg, Modifier.size(if (compact) 14.dp else 20.dp)) }
            // With weight and fill = false, the label takes only its own width when there is room.
            // It shrinks and ellipsizes only when the pill is constrained.
            Text(
                label,
                color = fg,
                style = stageText(if (compact) 16 else 19, 700).copy(fontWeight = FontWeight.Bold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
        }
    }
}
