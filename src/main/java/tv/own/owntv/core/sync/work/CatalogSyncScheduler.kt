package tv.own.owntv.core.sync.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import tv.own.owntv.core.settings.PlaylistRefresh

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

    /** Queues a sync of the source now; a sync already queued or running for it is kept. */
    fun syncNow(sourceId: Long) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            workName(sourceId),
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<CatalogSyncWorker>()
                .setInputData(workDataOf(KEY_SOURCE_ID to sourceId))
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build(),
        )
        report(sourceId, CatalogSyncState.Queued)
    }

    /** Re-syncs the source on its cadence: periodic work for the timed ones, none for the others. */
    fun schedule(sourceId: Long, refresh: PlaylistRefresh) {
        val every = refresh.thresholdMs
        val name = "${workName(sourceId)}-periodic"
        if (every == null) {
            WorkManager.getInstance(context).cancelUniqueWork(name)
            return
        }
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            name,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<CatalogSyncWorker>(every, TimeUnit.MILLISECONDS)
                .setInputData(workDataOf(KEY_SOURCE_ID to sourceId))
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build(),
        )
    }

    /** Cancels the queued or running sync of the source, e.g. before it is deleted. */
    fun cancelSync(sourceId: Long) {
        WorkManager.getInstance(context).cancelUniqueWork(workName(sourceId))
        WorkManager.getInstance(context).cancelUniqueWork("${workName(sourceId)}-periodic")
        report(sourceId, CatalogSyncState.Idle)
    }

    companion object {
        const val KEY_SOURCE_ID = "sourceId"

        fun workName(sourceId: Long): String = "catalog-sync-$sourceId"
    }
}
