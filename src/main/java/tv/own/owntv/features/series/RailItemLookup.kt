/*
 * Suspends until the model's rail items hold an item whose key equals the saved key, then returns
 * that first matching list.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.features.live.LiveRailItem

class RailItemLookup(
    private val model: SeriesViewModel,
    private val saved: LiveKey,
) : suspend (CoroutineScope) -> List<LiveRailItem> {
    /**
     * If the flow completes without a match, first throws NoSuchElementException.
     */
    override suspend fun invoke(scope: CoroutineScope): List<LiveRailItem> =
        model.railItems.first(RailKeyMatcher(saved))
}
