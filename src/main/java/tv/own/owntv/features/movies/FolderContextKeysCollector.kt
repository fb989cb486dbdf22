/*
 * Converts each emitted category list into a map from category id to its customization key and
 * passes that map downstream.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.database.entity.CategoryEntity

@Suppress("UNCHECKED_CAST")
class FolderContextKeysCollector<T>(
    private val collector: FlowCollector<Map<Long, String>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val list = value as List<CategoryEntity>
        // If two categories share an id, the later one in the list wins the map entry.
        val map = list.associateBy({ cat -> cat.id }, { cat -> CustomizeKeys.category(cat) })
        collector.emit(map)
    }
}
