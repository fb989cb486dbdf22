/*
 * Lays out a poster card: a focus-lifting StageSurface tile holding caller art, with overlay
 * badges, and an optional title below. The caller's `content` is drawn first inside the tile's
 * box, so the rating chip, watched mark and progress bar always sit on top of the art. The tile
 * alone gets `modifier`, the click, the long press and the focus; the title text is not focusable.
 */
package tv.own.owntv.ui.stage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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

/**
 * A poster card: the [content] art in a [cardWidth] x [posterHeight] tile that lifts on focus, with
 * the [rating] chip, a watched mark when [completed], the [progressFraction] bar along its foot,
 * and the [title] under it when [showTitle]. A long press opens [onOpenMenu].
 */
@Composable
fun StagePoster(
    title: String,
    onPlay: () -> Unit,
    cardWidth: Dp,
    posterHeight: Dp,
    modifier: Modifier = Modifier,
    rating: String? = null,
    onOpenMenu: (() -> Unit)? = null,
    showTitle: Boolean = true,
    progressFraction: Float? = null,
    completed: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    // The column is fixed to the card width, so the title wraps at the tile's edge, 10 below the
    // tile.
    Column(Modifier.width(cardWidth), verticalArrangement = Arrangement.spacedBy(10.mpx)) {
        // The POSTER focus scales the tile to 1.06 while focused. The still backdrop shows
        // wherever the art leaves gaps or has not loaded.
        StageSurface(
            onClick = onPlay,
            radius = StageRadii.Poster,
            modifier = modifier.size(cardWidth, posterHeight),
            focus = StageFocus.POSTER,
            background = Modifier.background(stageStillBack),
            onLongClick = onOpenMenu,
        ) {
            content()
            // The rating chip sits 8 in from the top-left corner on a 60% black plate.
            rating?.let {
                Text(
                    it,
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(8.mpx)
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(StageRadii.Tag))
                        .padding(horizontal = 7.mpx, vertical = 3.mpx),
                    color = StageColors.RatingStar,
                    style = stageText(13, 800),
                    maxLines = 1,
                )
            }
            // The watched mark is a 26 accent circle 8 in from the top-right corner, with a 16
            // check in on-accent ink.
            if (completed) {
                Box(
                    Modifier.align(Alignment.TopEnd).padding(8.mpx).size(26.mpx).background(stageAccent.accent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { OwnTVIcon(OwnTVIcon.CHECK, stageAccent.onAccent, Modifier.size(16.mpx)) }
            }
            // The progress bar is dropped once the item is completed, so a watched card shows only
            // the check. For example, `completed` with a fraction of 0.4 draws no bar.
            progressFraction?.takeIf { !completed }?.let {
                StageProgress(it, Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.mpx), flat = true)
            }
        }
        // The title shows at most two lines and ellipsizes.
        if (showTitle) {
            Text(title, color = StageColors.ItemText, style = stageText(17, 600), maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
