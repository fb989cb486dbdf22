/*
 * Adapts a flow of count rows into a flow of maps, so each collector starts its own collection of
 * the source and gets one map per emitted list.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.dao.CategoryItemCount
import tv.own.owntv.core.live.LiveKey

/** Turns category count rows into a map keyed by folder. */
internal class RailCountsMapped(private val source: Flow<List<CategoryItemCount>>) : Flow<Map<LiveKey, Int>> {
    /**
     * Duplicate category ids keep the last row's count, and an empty row list still emits an empty
     * map.
     */
    override suspend fun collect(collector: FlowCollector<Map<LiveKey, Int>>) =
        source.collect { rows -> collector.emit(rows.associate { LiveKey.Folder(it.categoryId) to it.itemCount }) }
}
