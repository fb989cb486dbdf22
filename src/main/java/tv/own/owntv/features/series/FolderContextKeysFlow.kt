package tv.own.owntv.features.series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.CategoryEntity

/**
 * Maps each series category id to its context key from [tv.own.owntv.core.customize.CustomizeKeys].
 */
internal class FolderContextKeysFlow(
    private val flow: Flow<List<CategoryEntity>>,
) : Flow<Map<Long, String>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, String>>) {
        // Each category list from the source is re-keyed into its own map. Every collector
        // collects the source again.
        flow.collect(FolderContextKeysCollector(collector))
    }
}
