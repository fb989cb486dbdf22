/*
 * Turns each received CatalogSyncState into a freshly queried SyncCounts for one source via the
 * view model's import finalizer, ignoring the state's contents, so every state triggers exactly
 * one count lookup and emission.
 */
package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.sync.SyncCounts
import tv.own.owntv.core.sync.work.CatalogSyncState

/** Emits the content counts of [sourceId] for every sync state received. */
internal class ContentCountsMapCollector(
    private val downstream: FlowCollector<SyncCounts>,
    private val model: SettingsViewModel,
    private val sourceId: Long,
) : FlowCollector<CatalogSyncState> {
    override suspend fun emit(value: CatalogSyncState) {
        val finalizer = model.importFinalizer
        val counts = finalizer.contentCounts(sourceId)
        downstream.emit(counts)
    }
}
