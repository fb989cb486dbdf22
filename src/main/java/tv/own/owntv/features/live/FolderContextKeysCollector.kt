package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.database.entity.CategoryEntity

/**
 * Duplicate category ids keep the last key; an empty list emits an empty map.
 */
class FolderContextKeysCollector(private val collector: FlowCollector<Map<Long, String>>) : FlowCollector<List<CategoryEntity>> {
    /**
     * Maps each category id to its customization key and emits the map downstream.
     * */
    override suspend fun emit(value: List<CategoryEntity>) = collector.emit(
                    value.associate { it.id to CustomizeKeys.category(it) })
}
