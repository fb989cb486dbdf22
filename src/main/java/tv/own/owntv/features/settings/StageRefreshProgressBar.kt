/*
 * Draws a thin progress track for a settings page: a faint, rounded, full-width bar with an accent
 * fill inside it whose width is the given fraction of the track.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent

/** A settings page's bar for a running refresh, filled to [progress] (0..1). */
@Composable
internal fun StageRefreshProgressBar(progress: Float) {
    // The outer box is the track. It clips to the rounded shape before painting its background, so
    // the inner fill drawn inside it gets rounded ends as well.
    Box(
        Modifier
            .padding(top = 16.mpx)
            .fillMaxWidth()
            .height(6.mpx)
            .clip(RoundedCornerShape(3.mpx))
            .background(StageColors.Ink.copy(alpha = 0.12f)),
    ) {
        // Progress outside 0..1 is clamped, so -0.2 draws no fill and 1.4 draws a full bar.
        // Otherwise the fill is that fraction of the track's width: 0.25 fills a quarter.
        Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).height(6.mpx).background(stageAccent.accent))
    }
}
