package tv.own.owntv.core.sync.work

import android.content.Context
import androidx.work.WorkManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Queues and cancels the background catalogue syncs (one unique WorkManager job per source) and
 * holds the state of each, which the workers report and the settings screens observe.
 */
class CatalogSyncScheduler(private val context: Context) {
    private val states = MutableStateFlow<Map<Long, CatalogSyncState>>(emptyMap())

    fun observe(sourceId: Long): Flow<CatalogSyncState> =
        states.map { it[sourceId] ?: CatalogSyncState.Idle }.distinctUntilChanged()

    fun report(sourceId: Long, state: CatalogSyncState) {
        states.update { it + (sourceId to state) }
    }

    /** Cancels the queued or running sync of the source, e.g. before it is deleted. */
    fun cancelSync(sourceId: Long) {
        WorkManager.getInstance(context).cancelUniqueWork(workName(sourceId))
        report(sourceId, CatalogSyncState.Idle)
    }

    companion object {
        const val KEY_SOURCE_ID = "sourceId"

        fun workName(sourceId: Long): String = "catalog-sync-$sourceId"
    }
}
