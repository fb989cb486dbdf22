package tv.own.owntv.core.sync

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import tv.own.owntv.core.database.entity.CatalogBackfillEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.stalker.StalkerClient

/**
 * Producer for one catalogue kind: walks the catalogue and feeds the
 * pipeline via [items]. Closes [items] in `finally` so the downstream
 * stages terminate on any exit path.
 */
internal suspend fun CoroutineScope.produceCatalog(
    label: String,
    source: SourceEntity,
    budget: AdaptivePortalLimiter,
    pagesFetched: AtomicInteger,
    cats: List<StalkerClient.Genre>,
    dbCategoryCounts: Map<Long, Int>,
    skippedCatDbIds: ArrayList<Long>,
    mediaType: MediaType,
    freshSource: Boolean,
    lazyEngaged: AtomicBoolean,
    syncer: StalkerSyncer,
    items: Channel<Triple<StalkerClient.VodItem, Long?, Int>>,
    fetchPage: suspend (String, Int) -> StalkerClient.Page<StalkerClient.VodItem>,
    catMap: Map<String, Long>,
    pageFailures: AtomicInteger,
    ctx: CoroutineContext,
) {
    try {
            // ── Bulk probe ─────────────────────
            // Page 1 of a wildcard-category request tells us in one
            // call whether the portal returns its whole catalogue in
            // a single response. If so, stream that response directly
            // instead of walking every category.
            val bulk = try {
                budget.withPermit { fetchBulkFirstPage(fetchPage) }
            } catch (c: CancellationException) {
                // Rethrown so that cancelling the enclosing scope is not mistaken for a failed
                // probe and turned into per-category paging.
                throw c
            } catch (e: Exception) {
                Log.w(
                    "SyncManager",
                    "$label bulk probe failed (${e.message}) — using per-category paging",
                )
                null
            }
            // Log the catalogue shape: itemsPerPage comes from
            // maxPageItems (page-1 size when not advertised);
            // estPages = ceil(total/perPage).
            if (bulk != null) {
                val perPage = bulk.maxPageItems
                    .takeIf { it > 0 } ?: bulk.items.size
                // A zero divisor gives 0 pages instead of dividing by zero.
                val estPages = if (perPage > 0) {
                    (bulk.totalItems + perPage - 1) / perPage
                } else {
                    0
                }
                Log.i(
                    "SyncManager",
                    "$label catalogue-shape " +
                        "sourceId=${source.id} totalItems=${bulk.totalItems} " +
                        "maxPageItems=${bulk.maxPageItems} " +
                        "itemsOnPage1=${bulk.items.size} " +
                        "itemsPerPage=$perPage estPages=$estPages",
                )
            }
            // Single dump only when the advertised total is between 1 and the number of items on
            // page 1, e.g. total 800 with 800 items returned. A total of 0 never takes this path.
            if (
                bulk != null &&
                bulk.items.isNotEmpty() &&
                bulk.totalItems in 1..bulk.items.size
            ) {
                pagesFetched.incrementAndGet()
                Log.i(
                    "SyncManager",
                    "$label bulk fast path " +
                        "sourceId=${source.id} " +
                        "count=${bulk.items.size} single-dump=true",
                )
                // The sort key is the item's position in the dump, so catalogue order is kept
                // without category offsets.
                bulk.items.forEachIndexed { idx, item ->
                    items.send(
                        Triple(
                            item,
                            catMap[item.categoryId],
                            idx,
                        ),
                    )
                }
                // Returning still runs the `finally`, so [items] is closed for the downstream
                // stages.
                return
            }
            Log.i(
                "SyncManager",
                "$label bulk probe not a single-dump " +
                    "(items=${bulk?.items?.size ?: 0} " +
                    "total=${bulk?.totalItems ?: 0}) — per-category paging",
            )

            // ── Per-category paging ─────────────────────
            // Page 1 of every category is fetched concurrently under
            // the budget; its items are streamed straight away with
            // their global sort key, and the remaining pages are
            // planned as page tasks. A category whose DB count equals
            // its advertised total is skipped entirely and recorded in
            // `skippedCatDbIds`.
            // catBase advances by max(planned pages × per-page,
            // items on page 1) so sort keys stay disjoint across
            // categories.
            var catBase = 0
            // `awaitAll` returns results in the order of `cats`, so each category's `catBase` is
            // the same from run to run even though the page-1 fetches finish in any order.
            val firstPages = cats.map { cat ->
                async {
                    syncer.fetchGenreFirstPageSafely(
                        label, cat, pageFailures, catMap, budget, fetchPage,
                    )
                }
            }.awaitAll()
            pagesFetched.addAndGet(cats.size)
            val pageTasks = ArrayList<StalkerSyncer.PageTask>()
            val planRows = ArrayList<CatalogBackfillEntity>()
            var planMaxPerSeen = 0
            var advertisedTotal = 0
            firstPages.forEach { (cat, page, catDbId) ->
                if (page == null) return@forEach // page 1 failed
                // Falls back to the page-1 size when the portal does not advertise a page size.
                val maxPer2 = page.maxPageItems
                    .takeIf { it > 0 } ?: page.items.size
                planMaxPerSeen = maxOf(planMaxPerSeen, maxPer2)
                advertisedTotal += page.totalItems
                // Ceiling division, e.g. total 45 at 20 per page gives 3 pages. With no advertised
                // size and an empty page 1 the divisor is 0, so one page is assumed.
                val pages = if (maxPer2 > 0) {
                    (page.totalItems + maxPer2 - 1) / maxPer2
                } else {
                    1
                }
                // The walk never goes past page 5000 of a category, whatever total is advertised.
                val walkPages = pages.coerceAtMost(5000)
                // category already complete in the DB (count equals
                // the advertised total): send nothing and hand no
                // pages to the walk.
                if (catDbId != null && page.totalItems > 0) {
                    val dbCount = dbCategoryCounts[catDbId]
                    if (dbCount != null && dbCount == page.totalItems) {
                        skippedCatDbIds.add(catDbId)
                        // The key range is still reserved for the skipped category, so later
                        // categories get the same keys as when nothing is skipped.
                        catBase += maxOf(walkPages * maxPer2, page.items.size)
                        return@forEach
                    }
                }
                page.items.forEachIndexed { idx, item ->
                    items.send(
                        Triple(
                            item,
                            catDbId,
                            StalkerSyncer.sortKey(catBase, 1, maxPer2, idx),
                        ),
                    )
                }
                for (p in 2..walkPages) {
                    pageTasks.add(
                        StalkerSyncer.PageTask(
                            cat.id,
                            p,
                            catDbId,
                            StalkerSyncer.sortKey(catBase, p, maxPer2, 0),
                        ),
                    )
                }
                // backfill plan row for this category; page 1 was
                // written above, so the walk resumes at page 2.
                if (catDbId != null) planRows.add(
                    CatalogBackfillEntity(
                        source.id,
                        mediaType,
                        cat.id,
                        catDbId,
                        page.totalItems,
                        maxPer2,
                        2,
                        walkPages,
                        catBase,
                        walkPages <= 1,
                    ),
                )
                // Taking the max keeps the range wide enough when page 1 holds more items than
                // pages × per-page, e.g. 1 page of 20 per page but 25 items returned reserves 25.
                catBase += maxOf(walkPages * maxPer2, page.items.size)
            }
            Log.i(
                "SyncManager",
                "$label page-plan sourceId=${source.id} " +
                    "cats=${cats.size} itemsPerPage~=$planMaxPerSeen " +
                    "extraPages=${pageTasks.size} " +
                    "advertisedTotal=$advertisedTotal concurrency=" +
                    "adaptive(${budget.currentLimit}..${budget.max})",
            )
            // lazy backfill: persist the plan and write nothing
            // more (page 1 already streamed above); the remaining
            // pages are walked later from the plan.
            if (StalkerSyncer.lazyBackfill(
                    freshSource,
                    planMaxPerSeen,
                    pageTasks.size,
                )
            ) {
                lazyEngaged.set(true)
                val dao = syncer.catalogBackfillDao
                // Clearing first leaves only this run's categories in the plan for this source and
                // media type.
                dao.clear(source.id, mediaType)
                dao.upsertAll(planRows)
                Log.i(
                    "SyncManager",
                    "$label lazy-setup " +
                        "sourceId=${source.id} " +
                        "deferredPages=${pageTasks.size} " +
                        "plannedCategories=${planRows.size} " +
                        "advertisedTotal=$advertisedTotal",
                )
                return
            }

            // fetch workers draining the page plan under the
            // adaptive budget: each takes a task, fetches the page
            // on one limiter permit, sends its items, then takes the
            // next task.
            val taskCh = Channel<StalkerSyncer.PageTask>(Channel.UNLIMITED)
            // `trySend` cannot fail on an open UNLIMITED channel. Closing it ends each worker's
            // `for` loop once the queue is drained.
            pageTasks.forEach { taskCh.trySend(it) }
            taskCh.close()
            // One worker per possible permit. How many fetch at once is still decided by the
            // limiter.
            val workers = (1..budget.max).map {
                launch {
                    for (task in taskCh) {
                        val page = try {
                            budget.withPermit { fetchPage(task.categoryId, task.page) }
                        } catch (c: CancellationException) {
                            throw c
                        } catch (attempt: Exception) {
                            // A failure thrown from a `launch` child cancels the enclosing scope,
                            // which stops the other workers and the pipeline.
                            if (StalkerSyncer.sourceDeathMarker(attempt) != null) {
                                // the source is gone: the walk can't
                                // complete, so the sync fails.
                                throw attempt
                            }
                            // transient failure: retry once before
                            // giving that page up.
                            try {
                                budget.withPermit { fetchPage(task.categoryId, task.page) }
                            } catch (c: CancellationException) {
                                throw c
                            } catch (retry: Exception) {
                                if (StalkerSyncer.sourceDeathMarker(retry) != null) throw retry
                                // Skipped live pages are not logged one by one, but they are still
                                // counted below.
                                if (label != "live") {
                                    Log.w(
                                        "SyncManager",
                                        label + " page skipped after retry: " +
                                            task.categoryId + " page " + task.page +
                                            " (" + (retry.message ?: retry.javaClass.simpleName) + ")",
                                    )
                                }
                                pageFailures.incrementAndGet()
                                null
                            }
                        }
                        if (page != null) {
                            pagesFetched.incrementAndGet()
                            // `sortBase` is already the key of the page's first item, so adding
                            // the index continues the category's key range.
                            page.items.forEachIndexed { idx, item ->
                                items.send(
                                    Triple(
                                        item,
                                        task.catDbId,
                                        task.sortBase + idx,
                                    ),
                                )
                            }
                        }
                    }
                }
            }
            // Waiting here keeps every send ahead of the `close` in `finally`.
            workers.joinAll()
    } finally {
        // Runs on every exit path, including a thrown error, so the consumers never wait for items
        // that will not arrive.
        items.close()
    }
}
