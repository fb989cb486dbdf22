package tv.own.owntv.core.sync

import android.os.SystemClock
import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import tv.own.owntv.core.database.entity.SourceEntity

private const val TAG = "SyncManager"

/**
 * Runs one Xtream phase: fetches and refreshes the categories, bulk-inserts the streams and,
 * when the bulk pass does not finish, recovers the remaining items category by category.
 */
internal class SyncXtreamPhaseBlock(
    private val source: SourceEntity,
    private val phase: XtreamSyncer.XtreamPhase,
    private val progress: SyncCounters,
    private val syncer: XtreamSyncer,
    private val stats: SyncStatsCollector,
) {
    suspend operator fun invoke(): Int = coroutineScope {
        // Captured here so the per-category recovery runs in this scope's context.
        val ctx = coroutineContext
        val freshSource = source.lastSyncAt == null
        // Wall-clock start for the timing stat. The elapsedRealtime values are monotonic and used
        // only in logs.
        val phaseStart = System.currentTimeMillis()
        val start = SystemClock.elapsedRealtime()
        Log.i(TAG, "${phase.phase.name} phase start sourceId=${source.id} fresh=$freshSource")
        progress.update(phase.phase, 0)

        // Fresh sources have nothing stored yet, so the existing-hash snapshot is only loaded
        // for delta syncs; it runs alongside the category fetch.
        val existingDeferred = if (freshSource) null else syncer.support.asyncHashLoad(
            this, phase.phase.name, source.id,
        ) { loadSourceHashes(phase.adapter, source) }

        val t0 = SystemClock.elapsedRealtime()
        val categories = phase.fetchCategories(SyncSupport.ignoreByteProgress)
        Log.d(TAG, "${phase.phase.name} categories fetched sourceId=${source.id} count=${categories.size} ms=${SystemClock.elapsedRealtime() - t0}")
        val t1 = SystemClock.elapsedRealtime()
        val categoryNames = syncer.support.refreshCategories(source, phase.type, categories, stats)
        Log.d(TAG, "${phase.phase.name} categories refreshed sourceId=${source.id} mapped=${categoryNames.idsByRemoteId.size} ms=${SystemClock.elapsedRealtime() - t1}")
        val bulkCategoryIds = HashSet<String>()
        val streams = phase.makeStreams.invoke(categoryNames.idsByRemoteId) { remoteId ->
            if (!remoteId.isNullOrBlank()) bulkCategoryIds.add(remoteId)
        }
        // Fresh source: every item is a new row; delta path: rows are matched against the
        // existing-hash snapshot.
        val upsert: suspend (List<XtStream>) -> UpsertResult =
            if (freshSource) InsertFreshLambda(syncer, phase) else UpsertStableLambda(syncer, existingDeferred, phase)
        val insertFn: suspend (List<Any>) -> Unit = { batch -> upsert(batch) }
        // A one-element array so the bulk pass and sliceByCategory can both advance the same
        // count. The fallback keeps adding to the bulk total, so the final value covers both
        // passes.
        val itemsProcessed = intArrayOf(0)
        // Remote ids seen by the bulk pass. The fallback receives them and adds to them, and on
        // delta syncs pruning reads them.
        val allSeenIds = HashSet<String>()
        val done = Ref.BooleanRef()
        syncer.bulkInsertHelper.withOptimizedBulkInsert(
            phase.table, phase.ftsTable, freshSource, true
        ) {
            syncer.syncXtreamBulkPhase(
                phase.phase.name, source, freshSource, done, itemsProcessed, categories, bulkCategoryIds, allSeenIds,
                ctx, phase, progress, insertFn, stats, categoryNames, streams,
            )
        }
        // True only when the whole list was read to its end.
        val bulkComplete = done.element

        if (!bulkComplete) {
            stats.isUsedFallback = true
            val recoveryStart = SystemClock.elapsedRealtime()
            val truncatedAt = itemsProcessed[0]
            Log.w(TAG, "${phase.phase.name} bulk truncated sourceId=${source.id} itemsBeforeCutoff=$truncatedAt — recovering per-category")
            Log.i(TAG, "${phase.phase.name} fallback start sourceId=${source.id} categories=${categories.size} bulkPartial=$truncatedAt")
            // Resumes counting from the items already inserted by the bulk pass.
            val fb = syncer.sliceByCategory(
                ctx, phase.phase, phase.phase.name, progress, categories, insertFn, itemsProcessed,
                itemsProcessed[0], allSeenIds, phase.adapter.remoteIdOf,
            ) { categoryId, into ->
                streams.byCategory(categoryId, into)
            }
            Log.i(TAG, "${phase.phase.name} fallback end sourceId=${source.id} unique=${itemsProcessed[0]} ms=${SystemClock.elapsedRealtime() - recoveryStart}")
            stats.addWarning(SyncWarning(phase.phase.name, "", SyncWarningKind.BULK_TRUNCATED(truncatedAt, fb.complete), itemsProcessed[0]))
            // Pruning runs only on delta syncs, because a fresh source had no stored rows before
            // this phase.
            if (!freshSource) {
                syncer.pruneAfterFallback(source, phase, phase.phase.name, categoryNames, fb, allSeenIds, stats)
            }
        }

        // This unthrottled update makes sure the final count is reported even if the last
        // throttled one was skipped.
        progress.update(phase.phase, itemsProcessed[0])

        // Phases without a timingKey record no timing.
        phase.timingKey?.let { key ->
            stats.phaseTiming.let { it as MutableMap<String, Long> }.put(key, System.currentTimeMillis() - phaseStart)
        }
        stats.processedCounts.let { it as MutableMap<String, Int> }[phase.countsKey] = itemsProcessed[0]
        Log.i(TAG, "${phase.phase.name} phase end sourceId=${source.id} unique=${itemsProcessed[0]} ms=${SystemClock.elapsedRealtime() - start}")
        itemsProcessed[0]
    }
}
