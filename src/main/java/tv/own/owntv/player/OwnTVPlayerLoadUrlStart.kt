/*
 * Waits 600 ms, then starts the load numbered gen, either directly on the attached surface or by
 * deferring until a fresh surface exists.
 */
package tv.own.owntv.player

import kotlinx.coroutines.delay

internal suspend fun OwnTVPlayer.loadUrlStart(
    gen: Int,
    player: OwnTVPlayer,
    needsFreshSurface: Boolean,
    url: String,
    startPositionMs: Long,
    startPaused: Boolean,
) {
    if (gen != player.loadGeneration) return
    delay(600L)
    // Rechecked after the delay so a load superseded during the wait does nothing.
    if (gen != player.loadGeneration) return
    if (needsFreshSurface) {
        // Hold the URL and request a new surface; playback starts once it is attached.
        player.pendingUrl = url
        player.load.pendingExoStart = true
        player._surfaceResetToken.value = player._surfaceResetToken.value + 1
    } else {
        val s = player.attachedSurface ?: return
        player.startExo(url, startPositionMs, s, onFinished = null)
        if (startPaused) player.exoEngine?.pause()
    }
}
