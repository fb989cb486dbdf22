/*
 * Files a playback error report with a text snapshot of the engine's stream info and the current
 * position.
 */
package tv.own.owntv.player

import android.content.Context
import androidx.compose.runtime.State

internal suspend fun reportPlaybackState(
    reportContext: Context,
    isLive: Boolean,
    meta: MediaMeta,
    player: PlaybackEngine,
    reportPosition: String?,
    reportDuration: String?,
    engineChipState: State<String?>,
) {
    val snapshot = buildString {
        append(player.streamInfo().joinToString("\n") { (k, v) -> "  ${k}: $v" }).append('\n')
        // Duration follows a slash only when known, e.g. "position: 1:02 / 5:00". A null position
        // prints as "null".
        append("  position: $reportPosition${reportDuration?.let { " / $it" } ?: ""}\n")
    }
    val engine = engineChipState.value ?: "?"
    PlaybackErrorLog.report(reportContext, engine, isLive, meta.title, snapshot)
}
