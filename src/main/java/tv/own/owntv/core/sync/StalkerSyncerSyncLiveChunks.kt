package tv.own.owntv.core.sync

import android.util.Log
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.stalker.StalkerClient
import tv.own.owntv.core.stalker.StalkerCredentials

/**
 * Live phase: tries the bulk `get_all_channels` fetch first (one call, no
 * per-genre loop); falls back to per-genre paging on exception or on
 * incomplete dump. Pruning is gated by `pageFailures == 0`.
 */
internal suspend fun StalkerSyncer.syncLiveChunks(
    ctx: CoroutineContext,
    label: String,
    progress: SyncCounters,
    insertFn: suspend (List<ChannelEntity>) -> UpsertResult,
    total: IntArray,
    remoteIds: HashSet<String>?,
    adapter: ContentAdapter<ChannelEntity>,
    chunkSize: Int,
    pageFailures: AtomicInteger,
    stats: SyncStatsCollector,
    freshSource: Boolean,
    source: SourceEntity,
    categories: CategoryRefresh,
    creds: StalkerCredentials,
    budget: AdaptivePortalLimiter,
    genres: List<StalkerClient.Genre>,
    order: Ref.IntRef,
    fieldDiffSample: ArrayList<ChannelEntity>,
    catMap: Map<String, Long>,
) {
    support.chunked(
        ctx, SyncPhase.LIVE, label, progress, insertFn,
        total, remoteIds, adapter.remoteIdOf, chunkSize,
    ) { add ->
        syncLiveBulk(add, label, creds, budget, genres, source, order, fieldDiffSample, catMap, ctx, pageFailures)
    }
    // This is read after chunked returns, so the count covers every page, including fallback
    // paging inside syncLiveBulk.
    if (pageFailures.get() > 0) {
        // The warning is recorded before the early returns, so it appears even when pruning is
        // skipped.
        stats.addWarning(SyncWarning("LIVE", kind = SyncWarningKind.PAGE_FAILURE, count = pageFailures.get()))
    }
    // Fresh source has nothing to prune against.
    if (freshSource || remoteIds == null) return
    if (pageFailures.get() != 0) {
        // Pruning after page failures could delete rows whose page never
        // arrived, so skip it.
        Log.i(
            "SyncManager",
            "$label prune skipped sourceId=${source.id} reason=page_failures failures=${pageFailures.get()}",
        )
        return
    }
    support.pruneRemoteIds(
        label,
        source.id,
        remoteIds,
        stats,
        adapter.remoteIdsForSource,
        adapter.deleteByRemoteIds,
    )
    // Categories are pruned only under the same no-failure gate, after channels.
    support.pruneCategories(source.id, MediaType.LIVE, categories.seenRemoteIds, label, stats)
}
