package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.CategoryEntity

/**
 * Each collect re-collects the upstream flow and emits one map per category list.
 */
class FolderContextKeysFlow(private val flow: Flow<List<CategoryEntity>>) : Flow<Map<Long, String>> {
    /**
     * Collects the upstream category lists and [emit][FlowCollector.emit]s their id-to-key maps into [collector].
     * */
    override suspend fun collect(collector: FlowCollector<Map<Long, String>>) = flow.collect(
            FolderContextKeysCollector(collector))
}
