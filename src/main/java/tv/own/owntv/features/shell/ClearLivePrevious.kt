package tv.own.owntv.features.shell

import androidx.compose.runtime.DisposableEffectResult
import tv.own.owntv.player.PlaybackSession

/** Ao descartar o efeito, limpa o canal live anterior da sessão. */
class ClearLivePrevious(
    private val playbackSession: PlaybackSession,
) : DisposableEffectResult {
    override fun dispose() {
        // Compose calls this when the effect leaves composition and also whenever its keys change.
        playbackSession.livePrevious = null
    }
}
