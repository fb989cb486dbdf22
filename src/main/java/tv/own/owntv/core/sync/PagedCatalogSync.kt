/*
 * Walks a portal catalog one category and one page at a time, maps each page into rows and passes
 * them to the adapter's table through one upsert function, then returns how many unique rows were
 * stored. A source with no previous sync time counts as fresh: pages are inserted directly inside
 * a Room transaction, with no deduplication or pruning. Otherwise a hash load is started first and
 * rows go through HashedUpsertFn. Remote ids are also collected so repeated rows are dropped.
 * After the walk, stale categories and rows the portal no longer lists are deleted, but only if no
 * page fetch failed.
 */
package tv.own.owntv.core.sync

import android.os.SystemClock
import android.util.Log
import androidx.room.withTransaction
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.parser.XtCategory
import tv.own.owntv.core.stalker.StalkerClient
import tv.own.owntv.core.stalker.StalkerCredentials
import tv.own.owntv.core.stalker.StalkerSession

/**
 * Paginated catalog walker. Refreshes the phase's categories, fetches each
 * category's pages via [fetchPage], maps them through [map], dedupes on
 * incremental syncs and streams rows into the bulk upsert.
 */
internal class PagedCatalogSync(
    private val source: SourceEntity,
    private val phase: SyncPhase,
    private val progress: SyncCounters,
    private val syncer: StalkerSyncer,
    private val credentials: StalkerCredentials,
    private val mediaType: MediaType,
    private val stats: SyncStatsCollector,
    private val adapter: ContentAdapter<Any>,
    private val table: String,
    private val ftsTable: String?,
    private val countsKey: String,
    private val fetchCategories: suspend (StalkerSession) -> List<StalkerClient.Genre>,
    private val fetchPage: suspend (categoryId: String, pageIndex: Int) -> List<Any?>,
    private val map: (item: Any?, source: SourceEntity, categoryDbId: Long?) -> Any?,
    private val budget: AdaptivePortalLimiter,
) {
    /**
     * The receiver scope is handed to the hash load, so that Deferred is created before the
     * categories are fetched and can complete while they are.
     */
    suspend fun CoroutineScope.invoke(): Int {
        val ctx = currentCoroutineContext()
        // A null lastSyncAt marks this source's first sync, and every later fresh or incremental
        // branch keys off this flag.
        val freshSource = source.lastSyncAt == null
        val phaseStartMs = System.currentTimeMillis()
        val phaseStartRealtimeMs = SystemClock.elapsedRealtime()
        val label = phase.name
        Log.i("SyncManager", "$label phase start sourceId=${source.id} fresh=$freshSource")
        progress.update(phase, 0)

        // hashDeferred stays null on fresh syncs, and HashedUpsertFn is only built on the
        // non-fresh branch, so its non-null assertion holds.
        val hashDeferred = if (!freshSource) {
            syncer.support.asyncHashLoad(this, label, source.id) { adapter.loadHashes(source.id) }
        } else null

        val upsert: suspend (List<Any?>) -> Any? = if (freshSource) {
            { rows -> syncer.db.withTransaction { syncer.support.insertFresh(rows.filterNotNull(), adapter) } }
        } else {
            HashedUpsertFn(syncer, hashDeferred, adapter)::invoke
        }

        val seriesCategories = syncer.auth.withAuthRetry(credentials) { session -> fetchCategories(session) }
            .filter { it.id.isNotBlank() && it.id != "*" }
        Log.i("SyncManager", "$label categories sourceId=${source.id} count=${seriesCategories.size}")
        val categoryRefresh = syncer.support.refreshCategories(
            source = source, type = mediaType,
            remoteCategories = seriesCategories.map { XtCategory(it.id, it.title) },
            stats = stats,
        )
        // A remote id missing from this map leaves categoryDbId null, so its rows are mapped
        // without a category and the category can never be marked stale.
        val categoryIds = categoryRefresh.idsByRemoteId
        val totalUnique = intArrayOf(0)
        // On incremental syncs this set serves both for deduplication and as the prune list. add
        // returns false for an id already seen, so two pages of 20 that share 5 ids keep 35 rows.
        val remoteIds = if (freshSource) null else HashSet<String>()
        var emitted = 0
        val pageFailures = AtomicInteger(0)
        val lazyEngaged = AtomicBoolean(false)

        // Local row counts per category are only used to tell whether an empty first page means
        // stale data. The map is empty when the adapter offers no counter.
        val countsByCategory: Map<Long, Int> = if (freshSource) emptyMap()
        else adapter.countsByCategory?.invoke(source.id) ?: emptyMap()
        val zeroPageCategories = mutableListOf<Long>()

        syncer.bulkInsertHelper.withOptimizedBulkInsert(table, ftsTable, freshSource, true) {
            for (category in seriesCategories) {
                ctx.ensureActive()
                val categoryDbId = categoryIds[category.id]
                var page = 0
                while (true) {
                    ctx.ensureActive()
                    // A null result counts as a failed page and ends this category, and any
                    // failure turns off all deletion below.
                    val items = syncer.fetchPageWithRetry(budget, phase = phase) { fetchPage(category.id, page) }
                    if (items == null) {
                        pageFailures.incrementAndGet()
                        stats.incrementStalkerPortalErrorCount()
                        break
                    }
                    if (items.isEmpty()) {
                        // A category that is empty remotely but still holds local rows is stale.
                        if (page == 0 && !freshSource && categoryDbId != null &&
                            (countsByCategory[categoryDbId] ?: 0) > 0
                        ) {
                            lazyEngaged.set(true)
                            zeroPageCategories += categoryDbId
                        }
                        break
                    }

                    // Items whose mapping throws or returns null are dropped without counting as
                    // failures.
                    val parsed = items.mapNotNull { item ->
                        runCatching { map(item, source, categoryDbId) }.getOrNull()
                    }
                    val keptItems = if (remoteIds == null) parsed else {
                        parsed.filter { remoteIds.add(adapter.remoteIdOf(it)) }
                    }
                    if (keptItems.isNotEmpty()) {
                        upsert(keptItems)
                        totalUnique[0] += keptItems.size
                        progress.update(phase, totalUnique[0])
                    }
                    // emitted counts parsed rows before deduplication and is not part of the
                    // returned total.
                    emitted += parsed.size
                    page += 1
                }
            }
            // Stale categories are only cleared when every page fetch succeeded.
            if (!freshSource && pageFailures.get() == 0 && zeroPageCategories.isNotEmpty()) {
                zeroPageCategories.forEach { categoryDbId -> adapter.deleteForCategory?.invoke(categoryDbId) }
            }
            // Rows the portal no longer lists go too, again only after a pass with no failed page.
            if (!freshSource && remoteIds != null && pageFailures.get() == 0) {
                // remoteIds now holds every id listed during a pass with no failed page.
                syncer.support.pruneRemoteIds(label, source.id, remoteIds, stats, adapter.remoteIdsForSource, adapter.deleteByRemoteIds)
                syncer.support.pruneCategories(source.id, mediaType, categoryRefresh.seenRemoteIds, label, stats)
            }
        }
        progress.update(phase, totalUnique[0])
        // The unique total is recorded under countsKey so the caller's stats can report this
        // phase.
        stats.processedCounts[countsKey] = totalUnique[0]
        Log.i("SyncManager", "$label phase end sourceId=${source.id} unique=${totalUnique[0]} ms=${SystemClock.elapsedRealtime() - phaseStartRealtimeMs}")
        return totalUnique[0]
    }
}
