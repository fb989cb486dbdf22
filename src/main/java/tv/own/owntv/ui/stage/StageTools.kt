/*
 * Holds the toolbar, segmented switch, tab, list-row and popup pieces, all built on StageSurface,
 * which passes each one's `focused` flag back to pick its ink. StageRow wraps the surface in a
 * padded, centred row and is itself reused by StageGroupItem. StageMenuChoice only repeats popup
 * option rows, one per string. Selection state is owned by callers: indices and flags come in, and
 * clicks report back through the given lambdas.
 */
package tv.own.owntv.ui.stage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.tv.material3.Text
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.StageRadii
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText
import tv.own.owntv.ui.theme.stageTone

/** The backdrop behind a still that has not loaded (or has none). */
val stageStillBack: Color
    /**
     * A composable getter, because the tone is resolved from the current theme at each read.
     */
    @Composable get() = stageTone(Color(0xFF0E1517), Color(0xFFE3E9E6))

/** A toolbar control: glyph, optional [label] and current [value], and a trailing glyph. [compact] is a smaller tool. */
@Composable
fun StageTool(
    label: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: OwnTVIcon? = null,
    value: String? = null,
    trailingIcon: OwnTVIcon? = null,
    enabled: Boolean = true,
    compact: Boolean = false,
) {
    val accent = stageAccent
    // When disabled, the tool is drawn at 45% and `enabled` reaches the clickable, so clicks are
    // ignored. Compact tools have a minimum height of 40 instead of 48.
    StageSurface(
        onClick = onClick,
        radius = StageRadii.Tool,
        modifier = modifier.heightIn(min = if (compact) 40.mpx else 48.mpx).alpha(if (enabled) 1f else 0.45f),
        enabled = enabled,
        contentAlignment = Alignment.CenterStart,
    ) { focused ->
        val (fill, ink) = stageButtonColors(false, focused, accent, StageColors.ControlFill, StageColors.Text)
        // The fill sits under the row across the whole clipped surface. Passing `false` as the
        // active flag means a tool is never shown as active.
        Box(Modifier.matchParentSize().background(fill))
        Row(
            Modifier.padding(horizontal = if (compact) 12.mpx else 16.mpx, vertical = 8.mpx),
            horizontalArrangement = Arrangement.spacedBy(8.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One size drives both text and glyph: 18 in the normal tool and 16 in the compact
            // one. The trailing glyph is 2 smaller, so 16 or 14.
            val size = if (compact) 16 else 18
            icon?.let { OwnTVIcon(it, ink, Modifier.size(size.mpx)) }
            label?.let { Text(it, color = ink, style = stageText(size, 700), maxLines = 1, overflow = TextOverflow.Ellipsis) }
            // The value stands out in the accent until focus, then takes the same ink as the
            // label.
            value?.let { Text(it, color = if (focused) ink else accent.accent, style = stageText(size, 700), maxLines = 1) }
            trailingIcon?.let { OwnTVIcon(it, ink, Modifier.size((size - 2).mpx)) }
        }
    }
}

/** A segmented switch: one segment per mode, the [selected] one lit; a segment may carry a glyph from [icons]. */
@Composable
fun StageSegmented(
    modes: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    icons: List<OwnTVIcon>? = null,
) {
    // The track is a single control-fill plate, with 3 of padding around the segments.
    Row(modifier.background(StageColors.ControlFill, RoundedCornerShape(StageRadii.Tool)).padding(3.mpx)) {
        // Only the index equal to `selected` lights. An out-of-range index lights none.
        modes.forEachIndexed { i, mode ->
            val on = i == selected
            // Each segment is its own focusable surface and reports its index through `onSelect`.
            StageSurface(onClick = { onSelect(i) }, radius = StageRadii.Tool, contentAlignment = Alignment.Center) { focused ->
                val ink = if (on || focused) StageColors.Text else StageColors.Muted
                Row(
                    Modifier
                        .background(if (on) StageColors.Ink.copy(alpha = 0.13f) else Color.Transparent)
                        .padding(horizontal = 14.mpx, vertical = 8.mpx),
                    horizontalArrangement = Arrangement.spacedBy(8.mpx),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // `getOrNull` lets `icons` be shorter than `modes`. Later segments then simply
                    // have no glyph.
                    icons?.getOrNull(i)?.let { OwnTVIcon(it, ink, Modifier.size(17.mpx)) }
                    Text(mode, color = ink, style = stageText(17, if (on) 800 else 600), maxLines = 1)
                }
            }
        }
    }
}

/** A tab with an optional [badge] count; the [selected] tab is underlined in the accent. */
@Composable
fun StageTab(text: String, badge: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val accent = stageAccent.accent
    // The tab's text is in full colour when selected or focused, and quiet otherwise.
    StageSurface(onClick = onClick, radius = StageRadii.Tool, modifier = modifier, contentAlignment = Alignment.Center) { focused ->
        Row(Modifier.padding(horizontal = 16.mpx, vertical = 10.mpx), horizontalArrangement = Arrangement.spacedBy(8.mpx)) {
            Text(text, color = if (selected || focused) StageColors.Text else StageColors.Muted, style = stageText(20, if (selected) 800 else 600), maxLines = 1)
            // An empty badge string hides the count.
            if (badge.isNotEmpty()) Text(badge, color = StageColors.Dim, style = stageText(16, 700), maxLines = 1)
        }
        // The underline fills the tab, is inset 16 on each side to match the text padding, and is
        // then pinned as a 3-high bar at the bottom edge.
        if (selected) Box(Modifier.matchParentSize().padding(horizontal = 16.mpx).wrapContentHeight(Alignment.Bottom).height(3.mpx).background(accent))
    }
}

/** A full clickable list row of [height] whose [content] is laid out in a row; an optional long press. */
@Composable
fun StageRow(
    onClick: () -> Unit,
    height: Dp,
    modifier: Modifier = Modifier,
    contentPadding: Dp = 18.mpx,
    onLongClick: (() -> Unit)? = null,
    content: @Composable RowScope.(focused: Boolean) -> Unit,
) {
    // `height` is a minimum, so taller content still grows the row. `contentPadding` applies
    // horizontally only.
    StageSurface(onClick = onClick, radius = StageRadii.Row, modifier = modifier.heightIn(min = height), onLongClick = onLongClick, contentAlignment = Alignment.CenterStart) { focused ->
        Row(
            Modifier.fillMaxWidth().padding(PaddingValues(horizontal = contentPadding)),
            horizontalArrangement = Arrangement.spacedBy(16.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) { content(focused) }
    }
}

/** Pick-one rows inside a popup: one [StagePopupOption] with a radio per option. */
@Composable
fun StageMenuChoice(options: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    // `chosen` and the radio both compare each index against `selectedIndex`. An index such as -1
    // therefore marks no option.
    options.forEachIndexed { i, option ->
        StagePopupOption(
            title = option,
            onClick = { onSelect(i) },
            chosen = i == selectedIndex,
            leading = { focused -> StagePopupRadio(i == selectedIndex, focused) },
        )
    }
}

/** A row of a grouped list: glyph, [label], the [value] on the right ([warn] paints it in the warning tone). */
@Composable
fun StageGroupItem(
    label: String,
    icon: OwnTVIcon,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    value: String? = null,
    selected: Boolean = false,
    warn: Boolean = false,
) {
    val accent = stageAccent.accent
    // The selection tint is drawn through `modifier` with its own rounded shape, outside the
    // surface's clip. Rows are at least 64 high.
    StageRow(onClick, 64.mpx, modifier.fillMaxWidth().background(if (selected) accent.copy(alpha = 0.12f) else Color.Transparent, RoundedCornerShape(StageRadii.Row))) { focused ->
        OwnTVIcon(icon, if (focused || selected) accent else StageColors.Muted, Modifier.size(24.mpx))
        // The label takes the free width, pushing the value to the right end.
        Text(label, Modifier.weight(1f), color = StageColors.Text, style = stageText(20, 600), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // `warn` affects only the value's colour.
        value?.let { Text(it, color = if (warn) StageColors.Warn else StageColors.Dim, style = stageText(17, 700), maxLines = 1) }
    }
}

/** The "opens more" chevron at the end of a popup row. */
@Composable
fun StagePopupChevron(focused: Boolean) {
    // The chevron brightens to the text colour on focus and stays dim otherwise.
    OwnTVIcon(OwnTVIcon.CHEVRON, if (focused) StageColors.Text else StageColors.Dim, Modifier.size(20.mpx))
}
