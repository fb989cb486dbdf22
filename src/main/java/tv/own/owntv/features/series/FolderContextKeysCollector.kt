/*
 * Adapts a downstream collector so that each emitted category list becomes a map from category id
 * to its CustomizeKeys.category key.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.database.entity.CategoryEntity

internal class FolderContextKeysCollector(
    private val collector: FlowCollector<Map<Long, String>>,
) : FlowCollector<List<CategoryEntity>> {
    override suspend fun emit(value: List<CategoryEntity>) {
        // If two categories share an id, the last one's key wins.
        collector.emit(value.associate { it.id to CustomizeKeys.category(it) })
    }
}
