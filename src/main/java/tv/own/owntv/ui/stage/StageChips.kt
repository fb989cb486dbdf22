/*
 * Draws two small display pieces from the stage theme: a caps tag and an on/off switch. Both read
 * colours from the current accent and palette at composition, so they follow theme changes without
 * any state of their own. The switch only draws the current state and takes no click, so the
 * caller toggles `on` from its own control.
 */
package tv.own.owntv.ui.stage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.em
import androidx.tv.material3.Text
import tv.own.owntv.ui.theme.LocalStagePalette
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.StageRadii
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/** A small caps tag; with [accent] it is tinted in that colour, else in quiet ink. */
@Composable
fun StageTag(label: String, accent: Color? = null) {
    // The fill is the accent at 16% when one is given, otherwise ink at 8%. The text takes the
    // accent too, or the tag text colour. The label stays on one line and ellipsizes.
    Text(
        label,
        modifier = Modifier
            .background((accent ?: StageColors.Ink).copy(alpha = if (accent != null) 0.16f else 0.08f), RoundedCornerShape(StageRadii.Tag))
            .padding(horizontal = 10.mpx, vertical = 4.mpx),
        color = accent ?: StageColors.TagText,
        style = stageText(14, 800, 0.06.em),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** The on/off toggle: an accent track with the knob right when [on], a quiet track with the knob left when off. */
@Composable
fun StageSwitch(on: Boolean, modifier: Modifier = Modifier) {
    val accent = stageAccent
    val palette = LocalStagePalette.current
    // The 30-high track with 4 padding leaves exactly 22 for the knob. Its 44 inner width lets the
    // 22 knob move 22 between the start and end alignments, which is the whole knob motion.
    Box(
        modifier
            .size(52.mpx, 30.mpx)
            .background(if (on) accent.accent else StageColors.Ink.copy(alpha = 0.16f), CircleShape)
            .padding(4.mpx),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The knob takes the on-accent ink when on, and the palette's off colour when off.
        Box(Modifier.size(22.mpx).background(if (on) accent.onAccent else palette.knobOff, CircleShape))
    }
}
