package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.dao.CategoryItemCount
import tv.own.owntv.core.live.LiveKey

/** Re-emits a stream of per-category counts as a key→count map. */
internal class RailCountsMapCollector(
    private val downstream: FlowCollector<Map<LiveKey, Int>>,
) : FlowCollector<List<CategoryItemCount>> {
    /**
     * Duplicate category ids collapse to one entry, the last count winning; an empty list emits an
     * empty map.
     */
    override suspend fun emit(value: List<CategoryItemCount>) {
        downstream.emit(value.associate { LiveKey.Folder(it.categoryId) to it.itemCount })
    }
}
