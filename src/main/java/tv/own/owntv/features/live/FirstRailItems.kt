/*
 * Suspends until the view model's railItems flow emits a list containing the given key, then
 * returns that whole list.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import tv.own.owntv.core.live.LiveKey

internal class FirstRailItems(
    private val viewModel: LiveViewModel,
    private val key: LiveKey,
) : suspend (CoroutineScope) -> List<LiveRailItem> {
    /**
     * first stops collecting after the match and throws NoSuchElementException if the flow
     * completes without one.
     */
    override suspend operator fun invoke(scope: CoroutineScope): List<LiveRailItem> =
        viewModel.railItems.first(ContainsLiveKey(key))
}
