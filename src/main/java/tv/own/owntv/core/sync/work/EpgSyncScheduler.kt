package tv.own.owntv.core.sync.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import tv.own.owntv.core.epg.EpgSource

/**
 * Schedules and cancels the background guide imports (one unique WorkManager job per EPG source) and holds the
 * state of each, which the worker reports and the EPG sources screen observes.
 */
class EpgSyncScheduler(private val context: Context) {
    private val states = MutableStateFlow<Map<Long, EpgSyncState>>(emptyMap())

    fun observe(sourceId: Long): Flow<EpgSyncState> =
        states.map { it[sourceId] ?: EpgSyncState.Idle }.distinctUntilChanged()

    fun report(sourceId: Long, state: EpgSyncState) {
        states.update { it + (sourceId to state) }
    }

    /**
     * Refreshes the feed's guide on its cadence: periodic work for the timed ones (the first run one
     * interval after now, as the feed was just imported), none for the others.
     */
    fun schedule(source: EpgSource) {
        val every = source.autoRefresh.thresholdMs
        val name = "${workName(source.id)}-periodic"
        if (every == null) {
            WorkManager.getInstance(context).cancelUniqueWork(name)
            return
        }
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            name,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<EpgSyncWorker>(every, TimeUnit.MILLISECONDS)
                .setInitialDelay(every, TimeUnit.MILLISECONDS)
                .setInputData(workDataOf(KEY_SOURCE_ID to source.id))
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build(),
        )
    }

    fun cancelSync(sourceId: Long) {
        WorkManager.getInstance(context).cancelUniqueWork(workName(sourceId))
        report(sourceId, EpgSyncState.Idle)
    }

    companion object {
        const val KEY_SOURCE_ID = "epgSourceId"

        fun workName(sourceId: Long): String = "epg-sync-$sourceId"
    }
}
