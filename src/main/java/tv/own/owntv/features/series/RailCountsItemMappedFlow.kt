/*
 * Turns a flow of numbers for one rail item into single-entry count maps, so it can serve as one
 * input of the combined counts flow.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.features.live.LiveRailItem

class RailCountsItemMappedFlow(
    private val source: Flow<Number>,
    private val item: LiveRailItem,
) : Flow<Map<LiveKey, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<LiveKey, Int>>) {
        // Each source value is forwarded as soon as it is emitted.
        source.collect(RailCountsItemCollector(collector, item))
    }
}
