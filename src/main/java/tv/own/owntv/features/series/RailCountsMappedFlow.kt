/*
 * Turns a flow of per-category count lists into folder-keyed count maps.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.dao.CategoryItemCount
import tv.own.owntv.core.live.LiveKey

class RailCountsMappedFlow(
    private val source: Flow<List<CategoryItemCount>>,
) : Flow<Map<LiveKey, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<LiveKey, Int>>) {
        // An empty list still emits an empty map, which counts as this source's latest value when
        // merged.
        source.collect(RailCountsMapCollector(collector))
    }
}
