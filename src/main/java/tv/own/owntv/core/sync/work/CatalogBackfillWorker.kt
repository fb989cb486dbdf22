/*
 * Runs the part of a source's import left for later as a WorkManager job. It first drains the
 * source's backfill through SyncManager and indexes the content if anything was drained, then
 * syncs the content types flagged in the input data. Progress goes both to the shell's
 * SyncActivityTracker entry and to CatalogSyncScheduler. The tracker entry is removed before the
 * final result is reported to the scheduler. While the source is watched or has open streams, the
 * job retries rather than runs.
 */
package tv.own.owntv.core.sync.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tv.own.owntv.core.live.OpenStreamRegistry
import tv.own.owntv.core.live.WatchSession
import tv.own.owntv.core.sync.ImportFinalizer
import tv.own.owntv.core.sync.SyncActivityTracker
import tv.own.owntv.core.sync.SyncContentTypes
import tv.own.owntv.core.sync.SyncCounters
import tv.own.owntv.core.sync.SyncManager
import tv.own.owntv.core.sync.SyncResult
import tv.own.owntv.core.timeshift.TimeshiftManager

/**
 * Fetches what an import of a source left for later (source id and sections in the input data):
 * first the pages of its page plans, then the sections chosen Later; shown in the shell's sync
 * stack. It waits while the source's streams are in use.
 */
class CatalogBackfillWorker(
    context: Context,
    params: WorkerParameters,
    private val syncManager: SyncManager,
    private val openStreams: OpenStreamRegistry,
    private val tracker: SyncActivityTracker,
    private val scheduler: CatalogSyncScheduler,
    private val importFinalizer: ImportFinalizer,
    private val watchSession: WatchSession,
    private val timeshift: TimeshiftManager,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val sourceId = inputData.getLong(CatalogSyncScheduler.KEY_SOURCE_ID, -1)
        // A missing source id reads as -1. Returning retry instead of failure lets WorkManager run
        // the job again later, once the source's streams are free.
        if (sourceId in watchSession.watching.value || openStreams.openCount(sourceId) > 0) return Result.retry()
        val types = SyncContentTypes(
            inputData.getBoolean(KEY_LIVE, false), inputData.getBoolean(KEY_MOVIES, false), inputData.getBoolean(KEY_SERIES, false),
        )
        val name = inputData.getString(KEY_NAME).orEmpty()
        val counters = SyncCounters()
        // This entry is added before the try so the stack shows the source at once; each progress
        // update below replaces it under the same key.
        tracker.active.update { it + (sourceId to SyncActivityTracker.ActiveSync(sourceId, name)) }
        val result = try {
            coroutineScope {
                val progress = launch {
                    counters.counts.collect { c ->
                        tracker.active.update { it + (sourceId to SyncActivityTracker.ActiveSync(sourceId, name, c)) }
                        scheduler.report(sourceId, CatalogSyncState.Syncing(c))
                    }
                }
                val drained = syncManager.drainBackfill(sourceId, counters)
                if (drained > 0) importFinalizer.indexContent(sourceId)
                val later = if (types.live || types.movies || types.series) syncManager.sync(sourceId, counters, types) else null
                // coroutineScope waits for all its children, so the collector must be cancelled
                // before the block can return.
                progress.cancel()
                // When nothing is flagged, no sync runs. With drainBackfill returning 0 and all
                // three flags false, the result is Success(0, 0, 0) and the job succeeds.
                later ?: SyncResult.Success(0, 0, 0)
            }
        } finally {
            tracker.active.update { it - sourceId }
        }
        scheduler.report(sourceId, CatalogSyncState.Finished(result))
        return if (result is SyncResult.Success) Result.success() else Result.retry()
    }

    companion object {
        const val KEY_NAME = "name"
        const val KEY_LIVE = "live"
        const val KEY_MOVIES = "movies"
        const val KEY_SERIES = "series"
    }
}
