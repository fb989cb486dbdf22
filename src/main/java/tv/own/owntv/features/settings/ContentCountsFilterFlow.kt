package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.sync.work.CatalogSyncState

/** Passes on the states of [source] that [ContentCountsFilterCollector] lets through. */
internal class ContentCountsFilterFlow(
    private val source: Flow<CatalogSyncState>,
) : Flow<CatalogSyncState> {
    /**
     * Every collect call collects source anew; the wrapper decides which states reach collector.
     */
    override suspend fun collect(collector: FlowCollector<CatalogSyncState>) {
        source.collect(ContentCountsFilterCollector(collector))
    }
}
