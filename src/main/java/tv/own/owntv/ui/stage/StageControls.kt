package tv.own.owntv.ui.stage

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.em
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import tv.own.owntv.ui.components.LocalTvImeMetrics
import tv.own.owntv.ui.components.LocalTvImeWatcher
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.theme.LocalStagePalette
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/** Search pill holding a text field that is only focusable while editing. Clicking the pill
 *  starts editing (or calls [onActivate] when set); Back or the IME search action ends editing,
 *  hides the keyboard and returns focus to the pill. */
@Composable
fun StageSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    height: Dp = 48.mpx,
    radius: Dp = 15.mpx,
    horizontalPadding: Dp = 18.mpx,
    /** Begin editing shortly after composition. */
    autoEdit: Boolean = false,
    /** Replaces the default click action (start editing) when set. */
    onActivate: (() -> Unit)? = null,
    /** Reports every change of the editing state. */
    onEditingChange: (Boolean) -> Unit = {},
) {
    val source = remember { MutableInteractionSource() }
    // This source is shared only with the pill's clickable, so it tracks pill focus. While typing,
    // the ring stays on through the editing flag.
    val isFocused by source.collectIsFocusedAsState()
    var editing by remember { mutableStateOf(false) }
    // With autoEdit, editing starts after a short delay.
    LaunchedEffect(autoEdit) { if (autoEdit) { delay(250); editing = true } }
    val wellFocus = remember { FocusRequester() }
    val inputFocus = remember { FocusRequester() }
    // Scrolls the field into view while the keyboard is open.
    val bringIntoView = remember { BringIntoViewRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val tvImeWatcher = LocalTvImeWatcher.current
    val measuredIme = LocalTvImeMetrics.current
    val accent = stageAccent.accent
    val focus = stageAccent.focus
    // Opening moves focus into the field, shows the keyboard and brings the field into view;
    // closing tells the IME watcher the keyboard was dismissed.
    LaunchedEffect(editing) {
        // This effect also runs once on first composition with editing false, so
        // onEditingChange(false) and onImeDismissed() fire even if editing never started.
        onEditingChange(editing)
        if (editing) {
            tvImeWatcher?.onImeRequested()
            // requestFocus throws if its requester is not attached to a focus target; runCatching
            // keeps that from cancelling the rest of this effect.
            runCatching { inputFocus.requestFocus() }
            keyboard?.show()
            // The first scroll runs 120 ms after show(), not in the same frame as the focus
            // request.
            delay(120)
            runCatching { bringIntoView.bringIntoView() }
        } else {
            tvImeWatcher?.onImeDismissed()
        }
    }
    // Re-run whenever the measured keyboard position changes while editing.
    LaunchedEffect(editing, measuredIme.keyboardTopPx, measuredIme.visible) {
        // Nothing scrolls until the IME reports itself visible, even while editing.
        if (editing && measuredIme.visible) {
            delay(32)
            runCatching { bringIntoView.bringIntoView() }
        }
    }
    Box(
        modifier
            .height(height)
            .background(StageColors.ControlFill, RoundedCornerShape(radius))
            // Outer focus ring while the pill is focused or editing.
            .then(if (isFocused || editing) Modifier.drawBehind { drawOuterRing(focus, 2.mpx.toPx(), radius.toPx()) } else Modifier)
            .focusRequester(wellFocus)
            .clickable(interactionSource = source, indication = null) {
                // The invoke result is Unit and never null, so the fallback runs only when
                // onActivate is null. With a handler set, clicking never starts editing here.
                onActivate?.invoke() ?: run { editing = true }
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = horizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(12.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            tv.own.owntv.ui.components.OwnTVIcon(
                tv.own.owntv.ui.components.OwnTVIcon.SEARCH,
                if (isFocused || editing) StageColors.Text else StageColors.Dim,
                Modifier.size(18.mpx),
            )
            // weight(1f) gives the text area all the width left after the icon and the 12.mpx gap.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The placeholder sits under the text field in the same Box and disappears as soon
                // as the query is non-empty.
                if (query.isEmpty()) {
                    Text(
                        placeholder,
                        style = stageText(18, 400),
                        color = StageColors.Dim,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    // The field can only take focus while editing, so D-pad focus otherwise
                    // stays on the pill.
                    modifier = Modifier
                        .fillMaxWidth()
                        .bringIntoViewRequester(bringIntoView)
                        .focusRequester(inputFocus)
                        .focusProperties { canFocus = editing }
                        .onFocusChanged { s ->
                            if (editing && !s.isFocused) {
                                // Losing focus while editing ends editing.
                                editing = false
                            }
                        }
                        .onPreviewKeyEvent { event ->
                            // Back is consumed; on key up it closes editing and refocuses the pill.
                            val close = event.key == Key.Back
                            if (close && event.type == KeyEventType.KeyUp) {
                                editing = false
                                keyboard?.hide()
                                // The field has just become unfocusable, so focus is moved
                                // explicitly to the pill rather than left for the system to
                                // choose.
                                runCatching { wellFocus.requestFocus() }
                            }
                            // Key down is consumed too, not only key up, so no part of the Back
                            // press reaches outer handlers while the field has focus.
                            close
                        },
                    singleLine = true,
                    textStyle = stageText(18, 500).copy(color = StageColors.Text),
                    cursorBrush = SolidColor(accent),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    // The search action closes editing the same way Back does.
                    keyboardActions = KeyboardActions(onSearch = {
                        editing = false
                        keyboard?.hide()
                        runCatching { wellFocus.requestFocus() }
                    }),
                )
            }
        }
    }
}

/** Remote key hints: a wrapping row of keycap + action pairs. */
@Composable
fun StageKeyHints(hints: List<Pair<String, String>>, modifier: Modifier = Modifier, textSize: Int = 17) {
    FlowRow(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(26.mpx),
        verticalArrangement = Arrangement.spacedBy(8.mpx),
    ) {
        hints.forEach { (key, action) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                val palette = LocalStagePalette.current
                // Light palettes give the keycaps a thin ink border.
                val keycapBorder = if (palette.isLight) Modifier.border(
                    1.mpx,
                    StageColors.Ink.copy(alpha = 0.10f),
                    RoundedCornerShape(8.mpx),
                ) else Modifier
                Box(
                    Modifier
                        .defaultMinSize(minWidth = 34.mpx)
                        .height(30.mpx)
                        .background(palette.keycap, RoundedCornerShape(8.mpx))
                        .then(keycapBorder)
                        .padding(horizontal = 8.mpx),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(key, style = stageText(14, 800), color = StageColors.Text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // This fixed 8.mpx-wide box is the gap between the keycap and its action label.
                Box(Modifier.size(8.mpx, 1.mpx))
                Text(action, style = stageText(textSize, 400), color = StageColors.Muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Live badge: a glowing red dot and white 15/800 text on a dark translucent pill. */
@Composable
fun StageLiveBadge(text: String) {
    val logoDot = Color(0xFFFF4D4D)
    Row(
        Modifier
            .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(10.mpx))
            .padding(horizontal = 12.mpx, vertical = 6.mpx),
        horizontalArrangement = Arrangement.spacedBy(8.mpx),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(9.mpx)
                .drawBehind {
                    // The glow is drawn first so the solid dot paints on top of it.
                    drawBoxShadow(logoDot, 10.mpx.toPx(), size.minDimension / 2f)
                    drawCircle(logoDot)
                },
        )
        Text(text, style = stageText(15, 800, 0.08.em), color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Small 13/800 text chip on a dark translucent pill. */
@Composable
fun StageSpecChip(text: String) {
    val style = stageText(13, 800, 0.05.em)
    val ink2 = Color(0xFFE7EFEC)
    Text(
        text,
        modifier = Modifier
            .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(8.mpx))
            .padding(horizontal = 9.mpx, vertical = 5.mpx),
        style = style,
        color = ink2,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Progress bar: a rounded ink track with an accent fill covering [fraction] of its width.
 *  The default bar is 6.mpx with an accent→focus gradient; the [flat] bar is 4.mpx with a
 *  solid accent fill. */
@Composable
fun StageProgress(fraction: Float, modifier: Modifier = Modifier, flat: Boolean = false) {
    val accent = stageAccent
    // Track alpha: 0.10 for the flat bar, 0.12 otherwise.
    val ink = StageColors.Ink
    Box(
        modifier
            .height((if (flat) 4 else 6).mpx)
            .drawBehind {
                // Half the height gives pill-shaped ends; a 6.mpx bar gets a 3.mpx corner radius
                // on both the track and the fill.
                val r = CornerRadius(size.height / 2f)
                drawRoundRect(ink.copy(alpha = if (flat) 0.10f else 0.12f), cornerRadius = r)
                // Clamping keeps the fill inside the track: 1.4 fills the full width and -0.2
                // draws no fill. A NaN fraction stays NaN and fails the check below.
                val fillWidth = size.width * fraction.coerceIn(0f, 1f)
                if (fillWidth > 0f) drawRoundRect(
                    brush = if (flat) Brush.linearGradient(listOf(accent.accent, accent.accent))
                    else Brush.horizontalGradient(listOf(accent.accent, accent.focus), endX = fillWidth),
                    size = androidx.compose.ui.geometry.Size(fillWidth, size.height),
                    cornerRadius = r,
                )
            },
    )
}
