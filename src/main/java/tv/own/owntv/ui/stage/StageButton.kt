/*
 * Draws the pill button used on stage screens. StageSurface takes the click, the corner radius and
 * the enabled flag, and passes its focus flag to the content. The content picks fill and ink from
 * stageButtonColors, paints the fill behind the row and uses the ink for both the glyph and the
 * label. The theme colours are read into locals once per composition and then handed to that pure
 * helper.
 */
package tv.own.owntv.ui.stage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.tv.material3.Text
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.theme.StageAccent
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/** Fill and ink of a stage button: a [primary] one rests in the accent, a plain one in the control fill; focus inverts to the accent. */
internal fun stageButtonColors(primary: Boolean, focused: Boolean, accent: StageAccent, control: Color, text: Color): Pair<Color, Color> =
    when {
        // Focus wins over primary, so a focused primary button and a focused plain button look the
        // same.
        focused -> accent.accent to accent.onAccent
        // A resting primary button uses the accent at 20% opacity as its fill and the full accent
        // as its ink.
        primary -> accent.accent.copy(alpha = 0.2f) to accent.accent
        else -> control to text
    }

/** The dialog and page button: a rounded pill with an optional leading glyph. */
@Composable
fun StageButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: OwnTVIcon? = null,
    height: Dp = 56.mpx,
    fontSize: Int = 19,
    primary: Boolean = false,
    enabled: Boolean = true,
    focusedBorderColor: Color? = null,
) {
    val accent = stageAccent
    val control = StageColors.ControlFill
    val text = StageColors.Text
    // A radius of half the height makes the ends fully round. A disabled button is faded to 45%
    // opacity, and enabled is also passed on to StageSurface.
    StageSurface(
        onClick = onClick,
        radius = height / 2,
        modifier = modifier.defaultMinSize(minHeight = height).alpha(if (enabled) 1f else 0.45f),
        enabled = enabled,
        contentAlignment = Alignment.Center,
        tint = focusedBorderColor,
    ) { focused ->
        val (fill, ink) = stageButtonColors(primary, focused, accent, control, text)
        // This fills the surface's full size behind the row, since the row on its own is only as
        // large as its padded content.
        Box(Modifier.matchParentSize().background(fill))
        Row(
            Modifier.padding(horizontal = 28.mpx),
            horizontalArrangement = Arrangement.spacedBy(10.mpx, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The glyph is two units larger than the font, for example 21 mpx for the default size
            // of 19.
            icon?.let { OwnTVIcon(it, ink, Modifier.size((fontSize + 2).mpx)) }
            Text(label, color = ink, style = stageText(fontSize, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
