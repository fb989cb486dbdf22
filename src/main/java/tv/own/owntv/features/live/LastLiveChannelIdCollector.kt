/*
 * Stores every emitted channel id as the last live channel id in the view model's settings.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector

internal class LastLiveChannelIdCollector(
    private val viewModel: LiveViewModel,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        viewModel.settings.setLastLiveChannelId(value)
    }
}
