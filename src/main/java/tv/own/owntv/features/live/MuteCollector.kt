/*
 * Applies the emitted flag, inverted, as the preview engine's muted state.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector

internal class MuteCollector(
    private val viewModel: LiveViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Skipped while liveOnExo is true or the preview has no current URL, leaving mute
        // unchanged then.
        if (!viewModel.liveOnExo.value && viewModel.previewEngine.currentUrl != null) {
            viewModel.previewEngine.muted = !value
        }
    }
}
