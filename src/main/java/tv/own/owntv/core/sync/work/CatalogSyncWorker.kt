package tv.own.owntv.core.sync.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.launcher.LauncherIntegrationRepository
import tv.own.owntv.core.live.WatchSession
import tv.own.owntv.core.network.ConnectivityObserver
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sync.ImportFinalizer
import tv.own.owntv.core.sync.SyncActivityTracker
import tv.own.owntv.core.sync.SyncCounters
import tv.own.owntv.core.sync.SyncResult

/**
 * Re-syncs one source's catalogue in the background (the source id in the input data), reporting
 * its progress to the [CatalogSyncScheduler] and to the shell's sync stack ([SyncActivityTracker]).
 * Offline, or while the source's only connection is in use by the viewer, it retries later; after
 * a sync the trending lists, the measurement of the source's connection limit and the TV home rows
 * of the active profile follow.
 */
class CatalogSyncWorker(
    context: Context,
    params: WorkerParameters,
    private val sourceRepository: SourceRepository,
    private val sourceDao: SourceDao,
    private val importFinalizer: ImportFinalizer,
    private val scheduler: CatalogSyncScheduler,
    private val launcherIntegration: LauncherIntegrationRepository,
    private val connectivity: ConnectivityObserver,
    private val epgRepository: EpgRepository,
    private val settings: SettingsRepository,
    private val watchSession: WatchSession,
    private val tracker: SyncActivityTracker,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val sourceId = inputData.getLong(CatalogSyncScheduler.KEY_SOURCE_ID, -1)
        val source = sourceDao.getById(sourceId) ?: return Result.success()
        if (!connectivity.isOnlineNow()) return Result.retry()
        if (source.maxConnections == 1 && sourceId in watchSession.watching.value) return Result.retry()
        val counters = SyncCounters()
        scheduler.report(sourceId, CatalogSyncState.Syncing(emptyMap()))
        tracker.active.update { it + (sourceId to SyncActivityTracker.ActiveSync(sourceId, source.name)) }
        val result = try {
            coroutineScope {
                val progress = launch {
                    counters.counts.collect { c ->
                        tracker.active.update { it + (sourceId to SyncActivityTracker.ActiveSync(sourceId, source.name, c)) }
                        scheduler.report(sourceId, CatalogSyncState.Syncing(c))
                    }
                }
                sourceRepository.sync(sourceId, counters).also { progress.cancel() }
            }
        } finally {
            tracker.active.update { it - sourceId }
        }
        scheduler.report(sourceId, CatalogSyncState.Finished(result))
        if (result !is SyncResult.Success) return Result.failure()
        scheduler.refreshTrending()
        scheduler.measureConnections(sourceId)
        runCatching { launcherIntegration.refreshProfile(settings.activeProfileIdNow(), force = false) }
        return Result.success()
    }
}
