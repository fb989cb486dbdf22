package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.features.live.LiveRailItem

/** Re-emits an item count as a single-entry map keyed by [item]. */
internal class ItemCountCollector(
    private val downstream: FlowCollector<Map<LiveKey, Int>>,
    private val item: LiveRailItem,
) : FlowCollector<Int> {
    /**
     * Every count becomes a fresh one-entry map; earlier values are replaced, never summed.
     */
    override suspend fun emit(value: Int) {
        downstream.emit(mapOf(item.key to value))
    }
}
