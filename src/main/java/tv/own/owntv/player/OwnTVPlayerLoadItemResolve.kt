/*
 * Resolves a queue item's stream URL on the IO dispatcher, then hands it to loadUrl unless a newer
 * load has started since gen was taken.
 */
package tv.own.owntv.player

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OwnTVPlayer.loadItemResolve(
    gen: Int,
    player: OwnTVPlayer,
    item: PlaylistItem,
    startPositionMs: Long,
    startPaused: Boolean,
    resolve: suspend () -> String,
) {
    val url = try {
        withContext(Dispatchers.IO) { resolve() }
    } catch (e: Exception) {
        Log.w("OwnTVPlayer", "queue item resolve failed: ${e.message}")
        // Only a still-current load reports the failure; a superseded one returns silently.
        if (gen == player.loadGeneration) {
            player._buffering.value = false
            player._error.value = PlaybackFailure.StreamLink
        }
        return
    }
    // A newer load may have begun while resolve ran.
    if (gen != player.loadGeneration) return
    player.loadUrl(
        url,
        item.meta,
        isLive = false,
        startPositionMs = startPositionMs,
        startPaused = startPaused,
        httpHeaders = item.httpHeaders,
    )
}
