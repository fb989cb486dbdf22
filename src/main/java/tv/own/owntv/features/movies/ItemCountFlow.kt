package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.features.live.LiveRailItem

/** Adapts a stream of an item count to a single-entry map keyed by [item]. */
internal class ItemCountFlow(
    private val upstream: Flow<Int>,
    private val item: LiveRailItem,
) : Flow<Map<LiveKey, Int>> {
    /**
     * Runs in the caller's coroutine; every upstream count passes through as exactly one map,
     * nothing buffered.
     */
    override suspend fun collect(collector: FlowCollector<Map<LiveKey, Int>>) {
        upstream.collect(ItemCountCollector(collector, item))
    }
}
