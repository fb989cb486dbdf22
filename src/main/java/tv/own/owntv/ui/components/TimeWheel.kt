/*
 * Shows one value on a focusable tile that the D-pad can step up or down; twoDigits pads numbers
 * for such values, e.g. 7 becomes "07" while 12 stays "12". A click toggles a local editing flag.
 * While the flag is set, a preview key handler turns Up and Down into the caller's callbacks.
 * Losing focus clears the flag. The flag also switches the tint, the value colour and the arrow
 * colour.
 */
package tv.own.owntv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.ui.stage.StageFocus
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/** Formats [n] with at least two digits, padding with a leading zero. */
fun twoDigits(n: Int): String = n.toString().padStart(2, '0')

/**
 * A single wheel (hours or minutes) showing [value]. OK toggles editing; while editing, DpadUp/Down call
 * [onUp]/[onDown] and the wheel is highlighted with an accent tint. Losing focus ends editing.
 */
@Composable
fun TimeWheel(
    value: String,
    onUp: () -> Unit,
    onDown: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Kept with remember so it survives recomposition, but the caller cannot read or set it; each
    // wheel has its own flag.
    var editing by remember { mutableStateOf(false) }
    val a = stageAccent
    // One shape serves both backgrounds, so the tint always follows the surface's 16.mpx corner
    // radius.
    val shape = RoundedCornerShape(16.mpx)
    // Preview key events reach this handler before the default handling. Consuming Up and Down
    // here stops them from moving focus while the wheel is editing.
    StageSurface(
        onClick = { editing = !editing },
        radius = 16.mpx,
        modifier = modifier
            .height(120.mpx)
            .onFocusChanged { if (!it.isFocused) editing = false }
            .onPreviewKeyEvent { e ->
                if (!editing || e.type != KeyEventType.KeyDown) {
                    // Returning false when not editing lets the D-pad move focus normally. Key-up
                    // events are ignored so one press steps the value only once.
                    false
                } else {
                    when (e.key) {
                        Key.DirectionUp -> { onUp(); true }
                        Key.DirectionDown -> { onDown(); true }
                        Key.Back -> { editing = false; true } // close the wheel; don't exit the picker
                        else -> false
                    }
                }
            },
        focus = StageFocus.FX,
        background = if (editing) {
            // A light accent wash at 18% alpha marks edit mode; idle tiles get a faint 6% ink wash
            // instead.
            Modifier.background(a.accent.copy(alpha = 0.18f), shape)
        } else {
            Modifier.background(StageColors.Ink.copy(alpha = 0.06f), shape)
        },
        contentAlignment = Alignment.Center,
    ) { _ ->
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The arrows are made transparent rather than removed, so the column keeps the same
            // height when editing starts or stops.
            Text("\u25b2", color = if (editing) a.accent else Color.Transparent, style = stageText(size = 14, weight = 700))
            Text(
                value,
                color = if (editing) a.accent else StageColors.Text,
                style = stageText(size = 28, weight = 800),
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text("\u25bc", color = if (editing) a.accent else Color.Transparent, style = stageText(size = 14, weight = 700))
        }
    }
}
