package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.sync.work.CatalogSyncState

/** Forwards only states that are not an active synchronisation. */
internal class ContentCountsFilterCollector(
    private val downstream: FlowCollector<CatalogSyncState>,
) : FlowCollector<CatalogSyncState> {
    /**
     * Active states are dropped, so downstream hears nothing while a sync is running.
     */
    override suspend fun emit(value: CatalogSyncState) {
        if (!value.isActive) downstream.emit(value)
    }
}
