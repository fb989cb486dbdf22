/*
 * Runs one catalog sync phase for a source. `collectCatalog` pushes mapped items through `add`
 * inside `support.chunked`, which receives `insertFn` for storage. The shared `pageFailures`,
 * `lazyEngaged`, `skippedCatDbIds` and `remoteIds` are written during collection and read only
 * after `chunked` returns. Those values then decide whether a warning is recorded, whether
 * backfill entries are cleared, and whether stale rows and categories are pruned. Pruning is
 * skipped after any failed page, so a partial fetch does not delete stored rows.
 */
package tv.own.owntv.core.sync

import android.util.Log
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.stalker.StalkerClient

internal suspend fun <E> StalkerSyncer.syncCatalogPages(
    ctx: CoroutineContext,
    phase: SyncPhase,
    label: String,
    progress: SyncCounters,
    insertFn: suspend (List<E>) -> Unit,
    total: IntArray,
    remoteIds: HashSet<String>?,
    adapter: ContentAdapter<E>,
    pageFailures: AtomicInteger,
    stats: SyncStatsCollector,
    lazyEngaged: AtomicBoolean,
    s: SourceEntity,
    mediaType: MediaType,
    freshSource: Boolean,
    skippedCatDbIds: ArrayList<Long>,
    categories: CategoryRefresh,
    map: (StalkerClient.VodItem, Long?, Int) -> E,
    emitted: Ref.IntRef,
    budget: AdaptivePortalLimiter,
    cats: List<StalkerClient.Genre>,
    dbCategoryCounts: Map<Long, Int>,
    fetchPage: suspend (String, Int) -> StalkerClient.Page<StalkerClient.VodItem>,
    catMap: Map<String, Long>
) {
    // `persist` wraps `collectCatalog` in `coroutineScope`, so it does not return until every
    // child coroutine started inside it has finished. That is why the counters read below cover
    // the whole run.
    support.chunked(
        ctx = ctx, phase = phase, label = label, progress = progress, insert = insertFn,
        emitted = total, seenRemoteIds = remoteIds, remoteIdOf = adapter.remoteIdOf,
        flushAt = 1500,
        persist = { add ->
        coroutineScope {
            collectCatalog(
                add = add, map = map, emitted = emitted, label = label, source = s, pageFailures = pageFailures,
                budget = budget, cats = cats, dbCategoryCounts = dbCategoryCounts,
                skippedCatDbIds = skippedCatDbIds, mediaType = mediaType,
                freshSource = freshSource, lazyEngaged = lazyEngaged, syncer = this@syncCatalogPages,
                fetchPage = fetchPage, catMap = catMap, ctx = ctx
            )
        }
    })
    // Adds one warning carrying the total failure count; for example, 3 failed pages give a single
    // PAGE_FAILURE warning with count 3.
    if (pageFailures.get() > 0) {
        stats.addWarning(
            SyncWarning(
                phase = phase.name,
                kind = SyncWarningKind.PAGE_FAILURE,
                count = pageFailures.get()
            )
        )
    }
    // Backfill entries are cleared only when lazy mode never engaged and no page failed.
    if (!lazyEngaged.get() && pageFailures.get() == 0) {
        catalogBackfillDao.clear(s.id, mediaType)
    }
    // Pruning is skipped for fresh sources and when no remote ids were tracked.
    if (!freshSource && remoteIds != null) {
        if (skippedCatDbIds.isNotEmpty()) {
            // Unchanged categories were not fetched; keep their stored ids so pruning leaves them alone.
            adapter.remoteIdsForCategory?.let { loader ->
                skippedCatDbIds.forEach { catDbId -> remoteIds.addAll(loader(s.id, catDbId)) }
            }
            // Logs how many categories were skipped as unchanged.
            Log.i(
                "SyncManager",
                "$label delta-skip sourceId=${s.id} unchangedCategories=${skippedCatDbIds.size}"
            )
        }
        // Even one failed page skips both prunes and logs the failure count instead.
        if (pageFailures.get() == 0) {
            support.pruneRemoteIds(
                label, s.id, remoteIds, stats,
                adapter.remoteIdsForSource, adapter.deleteByRemoteIds
            )
            // Categories are pruned against the category remote ids seen in this refresh.
            support.pruneCategories(
                s.id, mediaType, categories.seenRemoteIds, label, stats
            )
        } else {
            Log.i(
                "SyncManager",
                "$label prune skipped sourceId=${s.id} reason=page_failures failures=${pageFailures.get()}"
            )
        }
    }
}
