/*
 * Wraps a flow of category lists so that each list reaches collectors as an id-to-key map,
 * converted by FolderContextKeysCollector.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.CategoryEntity

class FolderContextKeysFlow(
    private val flow: Flow<List<CategoryEntity>>,
) : Flow<Map<Long, String>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, String>>) {
        flow.collect(FolderContextKeysCollector(collector))
    }
}
