package tv.own.owntv.features.shell

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import tv.own.owntv.features.multiview.MultiviewState

/** Releases all multiview players when the effect is disposed. */
internal class MultiviewReleaseOnDispose(
    private val currentMultiviewDelegate: State<MultiviewState?>,
) : DisposableEffectResult {
    /**
     * The state is read when disposal happens, so whichever multiview is current then is released;
     * null releases nothing.
     */
    override fun dispose() {
        currentMultiviewDelegate.value?.releaseAll()
    }
}
