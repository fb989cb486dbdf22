package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.sync.SyncCounts
import tv.own.owntv.core.sync.work.CatalogSyncState

/** Maps each sync state of [source] to the content counts of [sourceId]. */
internal class ContentCountsMapFlow(
    private val source: Flow<CatalogSyncState>,
    private val model: SettingsViewModel,
    private val sourceId: Long,
) : Flow<SyncCounts> {
    /**
     * Each collection builds a fresh collector, binding this downstream to the same model and
     * sourceId.
     */
    override suspend fun collect(collector: FlowCollector<SyncCounts>) {
        source.collect(ContentCountsMapCollector(collector, model, sourceId))
    }
}
