/*
 * Builds the stage menu family: a glass panel column that stacks a header and clickable item rows,
 * plus pill buttons and a playlist badge. Items and pills sit on StageSurface, which supplies
 * focus tracking, the focus look, clipping and clicks. Each passes a lambda that recomputes ink
 * from the `focused` flag it gets back. Pills and items draw their own fill or tint inside the
 * clipped surface, so the colour follows the rounded corners.
 */
package tv.own.owntv.ui.stage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.core.ui.stage.PlaylistMark
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.StageRadii
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/** A raised glass menu panel; its rows are [StageMenuHeader] and [StageMenuItem]. */
@Composable
fun StageMenu(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Padding 14 sits inside the glass, and rows are spaced 4 apart.
    Column(
        modifier.stageGlass(StageRadii.Menu, true).padding(14.mpx),
        verticalArrangement = Arrangement.spacedBy(4.mpx),
        content = content,
    )
}

/** The menu's title and an optional quiet line under it. */
@Composable
fun StageMenuHeader(title: String, sub: String?) {
    Column(Modifier.padding(start = 14.mpx, top = 8.mpx, end = 14.mpx, bottom = 10.mpx)) {
        Text(title, color = StageColors.Text, style = stageText(24, 800), maxLines = 2, overflow = TextOverflow.Ellipsis)
        sub?.let { Text(it, color = StageColors.Muted, style = stageText(16, 500), maxLines = 2, overflow = TextOverflow.Ellipsis) }
        // A 1-high hairline at 10% ink separates the header from the rows, 12 below the text.
        Box(Modifier.padding(top = 12.mpx).fillMaxWidth().height(1.mpx).background(StageColors.Ink.copy(alpha = 0.1f)))
    }
}

/**
 * One menu row: a glyph (or a [leading] mark), the [text] and an optional [subLabel] on the right.
 * A [selected] row is marked in the accent.
 */
@Composable
fun StageMenuItem(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: OwnTVIcon? = null,
    subLabel: String? = null,
    selected: Boolean = false,
    leading: (@Composable () -> Unit)? = null,
) {
    val accent = stageAccent.accent
    // The selected tint goes through `background`, which StageSurface applies after its clip, so
    // it follows the item's rounded corners. The minimum height of 58 keeps rows even when the
    // text is short.
    StageSurface(
        onClick = onClick,
        radius = StageRadii.MenuItem,
        modifier = modifier.fillMaxWidth().heightIn(min = 58.mpx),
        background = if (selected) Modifier.background(accent.copy(alpha = 0.14f)) else Modifier,
        contentAlignment = Alignment.CenterStart,
    ) { focused ->
        val ink = if (selected && !focused) accent else if (focused) StageColors.Text else StageColors.MenuItemText
        // The ink is the accent for a selected but unfocused row, the full text colour when
        // focused, and the quieter menu ink otherwise.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.mpx, vertical = 10.mpx),
            horizontalArrangement = Arrangement.spacedBy(14.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A `leading` mark takes precedence over `icon`. With neither, nothing is drawn, and
            // the text starts at the padding.
            when {
                leading != null -> leading()
                icon != null -> OwnTVIcon(icon, ink, Modifier.size(22.mpx))
            }
            // Weight 1 lets the text take the leftover width, which pushes the sub-label and check
            // mark to the right end, and ellipsizes long text.
            Text(text, Modifier.weight(1f), color = ink, style = stageText(20, if (selected) 700 else 600), maxLines = 1, overflow = TextOverflow.Ellipsis)
            subLabel?.let { Text(it, color = StageColors.Dim, style = stageText(16, 600), maxLines = 1) }
            // The check stays in the accent even on focus, while the text switches to the focus
            // ink.
            if (selected) OwnTVIcon(OwnTVIcon.CHECK, accent, Modifier.size(20.mpx))
        }
    }
}

/**
 * A pill button: glyph, [text] and a trailing glyph. [active] tints it in the accent, [dimmed]
 * quiets it; [focused] draws it focused whether or not it holds focus (a stand-in copy of a pill).
 */
@Composable
fun StagePill(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: OwnTVIcon? = null,
    trailingIcon: OwnTVIcon? = null,
    active: Boolean = false,
    dimmed: Boolean = false,
    focused: Boolean = false,
    onLongClick: (() -> Unit)? = null,
) {
    val accent = stageAccent
    // The 0.5 alpha is placed on `modifier`, before StageSurface adds its focus look, so a dimmed
    // pill's ring and glow fade along with it.
    StageSurface(
        onClick = onClick,
        radius = StageRadii.Pill,
        onLongClick = onLongClick,
        modifier = modifier.heightIn(min = 46.mpx).alpha(if (dimmed) 0.5f else 1f),
        contentAlignment = Alignment.CenterStart,
    ) { hasFocus ->
        val lit = hasFocus || focused
        // The real focus and the forced `focused` flag both count as lit when the fill and ink
        // colours are picked.
        val (fill, ink) = stageButtonColors(active, lit, accent, StageColors.ControlFill, StageColors.Text)
        // The fill is drawn first at the surface's full size, under the row, and is clipped to the
        // pill's radius.
        Box(Modifier.matchParentSize().background(fill))
        // Max intrinsic width with a non-filling weight lets the pill shrink to its content. The
        // text keeps its own width and ellipsizes only when the pill is constrained.
        Row(
            Modifier.width(IntrinsicSize.Max).padding(horizontal = 18.mpx, vertical = 10.mpx),
            horizontalArrangement = Arrangement.spacedBy(10.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon?.let { OwnTVIcon(it, ink, Modifier.size(20.mpx)) }
            Text(text, Modifier.weight(1f, fill = false), color = ink, style = stageText(18, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
            trailingIcon?.let { OwnTVIcon(it, ink, Modifier.size(18.mpx)) }
        }
    }
}

/** A playlist's badge: its initials on its colour. */
@Composable
fun StagePlaylistMark(mark: PlaylistMark) {
    // The badge is a fixed 34 square plate in the playlist's colour, with the label centred in
    // white.
    Box(
        Modifier.size(34.mpx).background(mark.color, RoundedCornerShape(StageRadii.Plate)),
        contentAlignment = Alignment.Center,
    ) {
        Text(mark.label, color = Color.White, style = stageText(14, 800), maxLines = 1)
    }
}
