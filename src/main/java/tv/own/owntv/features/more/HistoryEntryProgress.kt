/*
 * Draws a resume bar for a history entry, filled by position over duration.
 */
package tv.own.owntv.features.more

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import tv.own.owntv.ui.stage.StageProgress
import tv.own.owntv.ui.theme.mpx

/** Resumeleiste unter der Kachel (nur bei begonnener Wiedergabe). */
@Composable
internal fun HistoryEntryProgress(entry: HistoryEntry) {
    // Skips entries with unknown duration or not yet started, which also avoids dividing by zero.
    if (entry.durationMs <= 0L || entry.positionMs <= 0L) return
    StageProgress(
        fraction = (entry.positionMs.toFloat() / entry.durationMs).coerceIn(0f, 1f),
        modifier = Modifier.padding(top = 10.mpx).width(280.mpx),
    )
}
