/*
 * Tears down a trailer's YouTube player when the Compose effect that returned this result leaves
 * composition.
 */
package tv.own.owntv.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

internal class TrailerPlayerDisposer(
    private val scope: DisposableEffectScope,
    private val player: MutableState<YouTubePlayer?>,
    private val playerView: YouTubePlayerView,
) : DisposableEffectResult {
    override fun dispose() {
        // The shared player state is cleared before the view is released, so readers of that state
        // see null.
        player.value = null
        // Failures while releasing the view are ignored.
        runCatching { playerView.release() }
    }
}
