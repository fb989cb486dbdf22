/*
 * Turns each emitted list of category counts into a map from folder key to item count and passes
 * it downstream.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.dao.CategoryItemCount
import tv.own.owntv.core.live.LiveKey

class RailCountsMapCollector<T>(
    private val downstream: FlowCollector<Map<LiveKey, Int>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val list = value as List<CategoryItemCount>
        downstream.emit(
            list.associate { LiveKey.Folder(it.categoryId) to it.itemCount }
        )
    }
}
