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
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.settings.PlaylistAutoRefresh
import tv.own.owntv.core.settings.PlaylistRefresh
import tv.own.owntv.core.sync.SyncContentTypes

/**
 * Queues and cancels the background catalogue syncs (one unique WorkManager job per source) and
 * holds the state of each, which the workers report and the settings screens observe.
 */
class CatalogSyncScheduler(private val context: Context) {
    private val states = MutableStateFlow<Map<Long, CatalogSyncState>>(emptyMap())

    /** Each source's auto-refresh choice, as [PlaylistRefresh.serialize] writes it. */
    private val refreshes = context.getSharedPreferences("owntv_catalog_refresh", Context.MODE_PRIVATE)

    /** The source's auto-refresh choice; OFF when none was made. */
    fun refreshOf(sourceId: Long): PlaylistRefresh = PlaylistRefresh.parse(refreshes.getString(sourceId.toString(), null))

    /**
     * Whether the source syncs as the app starts: never synced, refreshed on each start, or last
     * synced longer ago than its cadence.
     */
    fun dueAtStart(source: SourceEntity, nowMs: Long = System.currentTimeMillis()): Boolean {
        val last = source.lastSyncAt ?: return true
        val refresh = refreshOf(source.id)
        val every = refresh.thresholdMs
        return refresh.mode == PlaylistAutoRefresh.STARTUP || (every != null && nowMs - last >= every)
    }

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

    /** Keeps the source's cadence and re-syncs it on it: periodic work for the timed ones, none for the others. */
    fun schedule(sourceId: Long, refresh: PlaylistRefresh) {
        refreshes.edit().putString(sourceId.toString(), refresh.serialize()).apply()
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

    /**
     * Queues the fetch of what an import left for later: the source's page plans, and the [later]
     * sections. It waits for the network and runs after the sync queued for the source.
     */
    fun backfill(sourceId: Long, name: String, later: SyncContentTypes) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "${workName(sourceId)}-backfill",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<CatalogBackfillWorker>()
                .setInputData(
                    workDataOf(
                        KEY_SOURCE_ID to sourceId, CatalogBackfillWorker.KEY_NAME to name,
                        CatalogBackfillWorker.KEY_LIVE to later.live, CatalogBackfillWorker.KEY_MOVIES to later.movies,
                        CatalogBackfillWorker.KEY_SERIES to later.series,
                    ),
                )
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build(),
        )
    }

    /**
     * Queues the measurement of how many streams the source's login holds at once, which waits
     * while the source is watched; a source measured lately keeps its limit.
     */
    fun measureConnections(sourceId: Long) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "${workName(sourceId)}-connections",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<ConnectionMeasurementWorker>()
                .setInputData(workDataOf(KEY_SOURCE_ID to sourceId))
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build(),
        )
    }

    /** Rebuilds the trending lists against the catalogue, once a sync brought new items or the metadata service changed. */
    fun refreshTrending() {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "trending-refresh",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<TrendingRefreshWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build(),
        )
    }

    /** Cancels the queued or running sync of the source, e.g. before it is deleted. */
    fun cancelSync(sourceId: Long) {
        WorkManager.getInstance(context).cancelUniqueWork(workName(sourceId))
        WorkManager.getInstance(context).cancelUniqueWork("${workName(sourceId)}-periodic")
        WorkManager.getInstance(context).cancelUniqueWork("${workName(sourceId)}-backfill")
        WorkManager.getInstance(context).cancelUniqueWork("${workName(sourceId)}-connections")
        report(sourceId, CatalogSyncState.Idle)
    }

    companion object {
        const val KEY_SOURCE_ID = "sourceId"

        fun workName(sourceId: Long): String = "catalog-sync-$sourceId"
    }
}
