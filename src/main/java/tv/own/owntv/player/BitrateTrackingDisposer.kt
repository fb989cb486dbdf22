/*
 * Compose effect cleanup that turns the engine's bitrate tracking off when disposed.
 */
package tv.own.owntv.player

import androidx.compose.runtime.DisposableEffectResult

private class BitrateTrackingDisposer(private val player: PlaybackEngine) : DisposableEffectResult {
    override fun dispose() {
        player.setBitrateTrackingEnabled(false)
    }
}
