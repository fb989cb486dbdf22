/*
 * Imports one EPG source's guide as a WorkManager job, stores the outcome with the source, then
 * applies the recording rules. Progress reaches both EpgActivityTracker and EpgSyncScheduler
 * through the refresh callback. Both are reset in the finally block, whatever the outcome.
 */
package tv.own.owntv.core.sync.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update
import tv.own.owntv.core.database.dao.EpgDao
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.i18n.LocaleStore
import tv.own.owntv.core.live.WatchSession
import tv.own.owntv.core.network.ConnectivityObserver
import tv.own.owntv.core.recording.RecordingManager
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.sync.EpgActivityTracker

/**
 * Imports one EPG source's guide in the background (its id in the input data), shown in the
 * shell's sync stack; afterwards the recording rules are applied to the new programmes.
 */
class EpgSyncWorker(
    context: Context,
    params: WorkerParameters,
    private val epgRepository: EpgRepository,
    private val store: EpgSourceStore,
    private val connectivity: ConnectivityObserver,
    private val tracker: EpgActivityTracker,
    private val recordingManager: RecordingManager,
    private val localeStore: LocaleStore,
    private val watchSession: WatchSession,
    private val scheduler: EpgSyncScheduler,
    private val epgDao: EpgDao,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val id = inputData.getLong(EpgSyncScheduler.KEY_SOURCE_ID, -1)
        // A source that is no longer in the store ends the job as success, so the job is not
        // retried.
        val source = store.getAll().firstOrNull { it.id == id } ?: return Result.success()
        if (!connectivity.isOnlineNow()) return Result.retry()
        // This is the programme count already stored under the id the import writes to: the id
        // stalkerSourceIdOf derives from the URL, or else this source's own id. It gives the
        // screen a baseline.
        val base = epgDao.countForSources(listOf(EpgRepository.stalkerSourceIdOf(source.url) ?: id))
        tracker.active.update { it + (id to EpgActivityTracker.ActiveEpgSync(id, source.name)) }
        scheduler.report(id, EpgSyncState.Syncing(0, 0, base))
        return try {
            epgRepository.refreshUrl(EpgRepository.stalkerSourceIdOf(source.url) ?: id, source.url, source.userAgent) { channels, programmes ->
                tracker.active.update { it + (id to EpgActivityTracker.ActiveEpgSync(id, source.name, channels, programmes)) }
                scheduler.report(id, EpgSyncState.Syncing(channels, programmes, base))
            }
            store.setSynced(id, System.currentTimeMillis(), null)
            recordingManager.applyRules()
            Result.success()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The error text falls back to the exception's class name when the exception has no
            // message. Returning failure means WorkManager does not retry this run.
            store.setSynced(id, System.currentTimeMillis(), e.message ?: e.javaClass.simpleName)
            Result.failure()
        } finally {
            tracker.active.update { it - id }
            scheduler.report(id, EpgSyncState.Idle)
        }
    }
}
