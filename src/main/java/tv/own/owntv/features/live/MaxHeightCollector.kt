/*
 * Sets the preview engine's height cap: true removes the cap (null), false limits video to 720.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector

internal class MaxHeightCollector(
    private val viewModel: LiveViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.previewEngine.maxVideoHeight = if (value) null else 720
    }
}
