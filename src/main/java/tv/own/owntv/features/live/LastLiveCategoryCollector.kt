/*
 * Saves each emitted live key, serialized, as the last live category in settings, but only while
 * lockedKey is null.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.live.serialize

internal class LastLiveCategoryCollector(
    private val viewModel: LiveViewModel,
) : FlowCollector<LiveKey> {
    override suspend fun emit(value: LiveKey) {
        if (viewModel.lockedKey == null) viewModel.settings.setLastLiveCategory(serialize(value))
    }
}
