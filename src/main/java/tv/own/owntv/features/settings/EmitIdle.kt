/*
 * Pushes the idle catalog sync state to the collector of the calling flow.
 */
package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.sync.work.CatalogSyncState

private suspend fun FlowCollector<CatalogSyncState>.emitIdle() {
    emit(CatalogSyncState.Idle)
}
