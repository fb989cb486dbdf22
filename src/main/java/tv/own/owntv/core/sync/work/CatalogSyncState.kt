package tv.own.owntv.core.sync.work

import tv.own.owntv.core.sync.SyncPhase
import tv.own.owntv.core.sync.SyncResult

/** Where the background catalogue sync of one source stands. */
sealed interface CatalogSyncState {
    /** True while a sync is queued or running. */
    val isActive: Boolean get() = this is Queued || this is Syncing

    data object Idle : CatalogSyncState

    data object Queued : CatalogSyncState

    data class Syncing(val counts: Map<SyncPhase, Int>) : CatalogSyncState

    data class Finished(val result: SyncResult) : CatalogSyncState
}
