/*
 * Wraps each numeric value from a source as a one-entry map keyed by the given rail item.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.features.live.LiveRailItem

class RailCountsItemCollector<T>(
    private val downstream: FlowCollector<Map<LiveKey, Int>>,
    private val item: LiveRailItem,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Each value must be a Number; toInt truncates any fraction.
        downstream.emit(mapOf(item.key to (value as Number).toInt()))
    }
}
