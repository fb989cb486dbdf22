package tv.own.owntv.features.shell

import androidx.compose.runtime.DisposableEffectResult
import tv.own.owntv.core.live.WatchSession

/** Closes the watch session of the watched source when the effect is disposed. */
internal class WatchSessionOnDispose(
    private val watchingSourceId: Long?,
    private val watchSession: WatchSession,
) : DisposableEffectResult {
    override fun dispose() {
        // The source id is fixed when the effect is created; if it is null, no session is closed.
        watchingSourceId?.let { watchSession.close(it) }
    }
}
