package tv.own.owntv.core.sync

import android.util.Log
import androidx.room.withTransaction
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.network.HttpClient
import tv.own.owntv.core.parser.XtCategory
import tv.own.owntv.core.stalker.StalkerAuth
import tv.own.owntv.core.stalker.StalkerClient
import tv.own.owntv.core.stalker.StalkerCredentials
import tv.own.owntv.core.stalker.StalkerSession

/**
 * Syncs a Stalker portal: live channels from the whole-list call (per-genre pages when that list
 * is missing or short of the declared total), then movies and series category by category, page
 * by page. Portal requests share an [AdaptivePortalLimiter] that backs off when the portal throttles,
 * and a page that fails after its retries is counted and stops pruning for that phase.
 */
class StalkerSyncer(
    val client: StalkerClient,
    val auth: StalkerAuth,
    val support: SyncSupport,
    val bulkInsertHelper: BulkInsertHelper,
    val db: OwnTVDatabase,
) {
    /** The page plans of paged lists whose later pages were left for a later sync. */
    val catalogBackfillDao get() = db.catalogBackfillDao()

    /** A page of a category still to fetch, and the sort key of its first item. */
    data class PageTask(val categoryId: String, val page: Int, val catDbId: Long?, val sortBase: Int)

    suspend fun sync(source: SourceEntity, progress: SyncCounters, types: SyncContentTypes): SyncResult.Success {
        val creds = StalkerCredentials.of(source)
        val stats = SyncStatsCollector()
        val limiter = AdaptivePortalLimiter(PORTAL_CONCURRENCY, PortalThrottleCheck(Companion))
        coroutineScope {
            if (types.live) syncLive(source, progress, creds, stats, limiter)
            with(SyncImportLauncher(types, this@StalkerSyncer, stats, source, progress, creds, limiter)) { launchImports() }
        }
        stats.phaseErrors.forEach { (phase, error) -> Log.w(TAG, "$phase failed sourceId=${source.id}: $error") }
        return SyncResult.Success(
            stats.processedCounts["channels"] ?: 0,
            stats.processedCounts["movies"] ?: 0,
            stats.processedCounts["series"] ?: 0,
            // A phase that failed while the rest went on is a warning that carries its phase and message.
            stats.warnings + stats.phaseErrors.map { (phase, error) -> SyncWarning(phase, error) },
        )
    }

    suspend fun syncMovies(
        source: SourceEntity,
        progress: SyncCounters,
        stats: SyncStatsCollector,
        creds: StalkerCredentials,
        budget: AdaptivePortalLimiter,
    ) {
        pagedCatalog(
            source, SyncPhase.MOVIES, progress, creds, MediaType.MOVIE, stats, support.movieAdapter.erased(), "movies",
            { session -> loadVodCategories(creds, session) },
            { catId, page -> auth.withAuthRetry(creds) { loadVodPage(creds, it, catId, page) } },
            ::movieRow,
            budget,
        )
    }

    suspend fun syncSeries(
        source: SourceEntity,
        progress: SyncCounters,
        stats: SyncStatsCollector,
        creds: StalkerCredentials,
        budget: AdaptivePortalLimiter,
    ) {
        pagedCatalog(
            source, SyncPhase.SERIES, progress, creds, MediaType.SERIES, stats, support.seriesAdapter.erased(), "series",
            SeriesCategoriesFetch(this, creds)::invoke,
            { catId, page ->
                auth.withAuthRetry(creds) { client.getSeriesPage(it.apiBase, creds.mac, it.token, creds.userAgent, catId, page) }
            },
            ::seriesRow,
            budget,
        )
    }

    private fun movieRow(item: StalkerClient.VodItem, src: SourceEntity, catDbId: Long?, order: Int) = MovieEntity(
        sourceId = src.id, categoryId = catDbId, name = item.name, posterUrl = item.posterUrl,
        year = item.year?.take(4)?.toIntOrNull(), rating = item.rating, plot = item.description,
        streamUrl = item.cmd, remoteId = item.id, sortOrder = order,
    )

    private fun seriesRow(item: StalkerClient.VodItem, src: SourceEntity, catDbId: Long?, order: Int) = SeriesEntity(
        sourceId = src.id, categoryId = catDbId, name = item.name, posterUrl = item.posterUrl,
        year = item.year?.take(4)?.toIntOrNull(), rating = item.rating, plot = item.description,
        remoteId = item.id, sortOrder = order,
    )

    /**
     * Walks the page plans a first import left for later ([lazyBackfill]): each planned category's
     * remaining pages, written with the sort keys its plan reserved. A plan advances with each page
     * that lands and is complete after its last; a page that fails leaves the rest for the next
     * drain. Returns the rows written.
     */
    suspend fun drainBackfill(source: SourceEntity, progress: SyncCounters): Int {
        val creds = StalkerCredentials.of(source)
        val budget = AdaptivePortalLimiter(PORTAL_CONCURRENCY, backfillBudget)
        var written = 0
        val writtenByPhase = HashMap<SyncPhase, Int>()
        for (plan in catalogBackfillDao.pending(source.id)) {
            val movies = plan.mediaType == MediaType.MOVIE
            val phase = if (movies) SyncPhase.MOVIES else SyncPhase.SERIES
            val adapter = if (movies) support.movieAdapter.erased() else support.seriesAdapter.erased()
            var page = plan.nextPage
            while (page <= plan.totalPages) {
                val items = backfillPage(phase.name, plan, page, budget) { catId, p ->
                    auth.withAuthRetry(creds) {
                        if (movies) backfillMoviesPage(creds, catId, p, it) else backfillSeriesPage(creds, catId, p, it)
                    }
                }?.items ?: break
                val rows = items.mapIndexed { idx, item ->
                    val order = sortKey(plan.sortBase, page, plan.perPage, idx)
                    if (movies) movieRow(item, source, plan.categoryId, order) else seriesRow(item, source, plan.categoryId, order)
                }
                val inserted = db.withTransaction { drainInsert(rows, adapter) }
                written += inserted
                val phaseWritten = (writtenByPhase[phase] ?: 0) + inserted
                writtenByPhase[phase] = phaseWritten
                progress.update(phase, phaseWritten)
                page++
                catalogBackfillDao.upsertAll(listOf(plan.copy(nextPage = page, complete = page > plan.totalPages)))
            }
        }
        return written
    }

    /**
     * Refreshes a paged list's categories, then pages them into the store through
     * [syncCatalogPages] (whole-list probe, page 1 of every category, the other pages under
     * [budget]); on a source synced before, rows are written only when their hash changed.
     */
    private suspend fun pagedCatalog(
        source: SourceEntity,
        phase: SyncPhase,
        progress: SyncCounters,
        creds: StalkerCredentials,
        mediaType: MediaType,
        stats: SyncStatsCollector,
        adapter: ContentAdapter<Any>,
        countsKey: String,
        fetchCategories: suspend (StalkerSession) -> List<StalkerClient.Genre>,
        fetchPage: suspend (categoryId: String, page: Int) -> StalkerClient.Page<StalkerClient.VodItem>,
        map: (StalkerClient.VodItem, SourceEntity, Long?, Int) -> Any,
        budget: AdaptivePortalLimiter,
    ) = coroutineScope {
        val ctx = coroutineContext
        val freshSource = source.lastSyncAt == null
        val label = phase.name
        progress.update(phase, 0)
        val hashDeferred = if (freshSource) null else support.asyncHashLoad(this, label, source.id) { loadSourceHashes(adapter, source) }
        val insertFn: suspend (List<Any>) -> Unit = if (freshSource) {
            { rows -> db.withTransaction { support.insertFresh(rows, adapter) } }
        } else {
            { rows -> HashedUpsertFn(this@StalkerSyncer, hashDeferred, adapter)(rows) }
        }
        val cats = auth.withAuthRetry(creds) { fetchCategories(it) }.filter { it.id.isNotBlank() && it.id != "*" }
        val categories = support.refreshCategories(source, mediaType, cats.map { XtCategory(it.id, it.title) }, stats)
        val total = intArrayOf(0)
        bulkInsertHelper.withOptimizedBulkInsert(countsKey, null, freshSource, true) {
            syncCatalogPages(
                ctx, phase, label, progress, insertFn, total, if (freshSource) null else HashSet(), adapter, AtomicInteger(),
                stats, AtomicBoolean(), source, mediaType, freshSource, ArrayList(), categories,
                { item, catDbId, order -> map(item, source, catDbId, order) }, Ref.IntRef(), budget, cats,
                if (freshSource) emptyMap() else adapter.countsByCategory?.invoke(source.id).orEmpty(), fetchPage,
                categories.idsByRemoteId,
            )
        }
        progress.update(phase, total[0])
        stats.processedCounts[countsKey] = total[0]
    }

    /** Emits a portal channel as a row of the source, in arrival order. */
    internal fun channelEmitter(
        source: SourceEntity,
        order: Ref.IntRef,
        fieldDiffSample: ArrayList<ChannelEntity>,
        add: suspend (ChannelEntity) -> Unit,
        catMap: Map<String, Long>,
    ) = SyncLiveEmit(source, order, fieldDiffSample, add, catMap)

    /** The whole live list, on the current session of [creds]. */
    internal suspend fun bulkChannelFetch(creds: StalkerCredentials): List<StalkerClient.Channel> =
        SyncLiveBulkFetch(this, creds)(auth.session(creds))

    internal fun genrePager(
        ctx: CoroutineContext,
        creds: StalkerCredentials,
        budget: AdaptivePortalLimiter,
        pageFailures: AtomicInteger,
        label: String,
        bulkEmittedIds: HashSet<String>,
        emit: suspend (StalkerClient.Channel, String?) -> Unit,
    ) = StalkerSyncerSyncLivePageGenres(ctx, this, creds, budget, pageFailures, label, bulkEmittedIds, emit)

    /** One live page ([genreId] "*" for all genres) under a permit of [budget]. */
    internal suspend fun fetchPage(
        creds: StalkerCredentials,
        genreId: String?,
        page: Int,
        budget: AdaptivePortalLimiter,
    ): StalkerClient.Page<StalkerClient.Channel> = retryTransient("live genre=$genreId page=$page") {
        FetchPagePermit(budget, this, creds, genreId, page)()
    }

    /** [fetch] under a permit of [budget] with retries; null when it still fails. */
    internal suspend fun <T> fetchPageWithRetry(budget: AdaptivePortalLimiter, phase: SyncPhase, fetch: suspend () -> T): T? =
        try {
            retryTransient(phase.name) { budget.withPermit { fetch() } }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "${phase.name} page failed (${e.message})")
            null
        }

    /** Retries [block] after a network error or a throttle answer, waiting longer each time. */
    internal suspend fun <T> retryTransient(where: String, block: suspend () -> T): T {
        var attempt = 0
        while (true) {
            try {
                return block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                val refused = e is HttpClient.HttpStatusException && e.code < 500 && !isPortalThrottle(e)
                if (refused || ++attempt >= RETRIES) throw e
                Log.d(TAG, "$where retry $attempt (${e.message})")
                delay(RETRY_DELAY_MS * attempt)
            }
        }
    }

    internal fun logFieldFingerprints(label: String, sourceId: Long, sample: List<ChannelEntity>) {
        sample.forEach {
            Log.d(TAG, "$label sample sourceId=$sourceId id=${it.remoteId} epg=${it.epgChannelId} number=${it.number} catchup=${it.catchupDays}")
        }
    }

    companion object {
        private const val TAG = "SyncManager"
        private const val PORTAL_CONCURRENCY = 4
        private const val RETRIES = 4
        private const val RETRY_DELAY_MS = 250L

        /** Items a first import writes at most beyond page 1 of each category; the rest waits for the next sync. */
        private const val LAZY_ITEMS = 20_000

        /** The sort key of item [idx] on [page] (from 1) of a category whose keys start at [catBase]. */
        fun sortKey(catBase: Int, page: Int, perPage: Int, idx: Int): Int = catBase + (page - 1) * perPage + idx

        /** True when a first import leaves the later pages for a later sync (too many to wait for). */
        fun lazyBackfill(freshSource: Boolean, perPage: Int, extraPages: Int): Boolean =
            freshSource && extraPages.toLong() * perPage > LAZY_ITEMS

        /** The account or portal is gone (refused or not found): a walk of its pages cannot complete. */
        fun sourceDeathMarker(t: Throwable): Int? =
            (t as? HttpClient.HttpStatusException)?.code?.takeIf { it == 401 || it == 403 || it == 404 }

        /** The portal asks to slow down: 429, or 503 from an overloaded one. */
        fun isPortalThrottle(t: Throwable): Boolean =
            t is HttpClient.HttpStatusException && (t.code == 429 || t.code == 503)

        /** Genres with no channel in the whole-list answer (the list left them out). */
        fun genresMissingFromBulk(genres: List<StalkerClient.Genre>, bulk: List<StalkerClient.Channel>): List<StalkerClient.Genre> {
            val present = bulk.mapNotNullTo(HashSet()) { it.genreId }
            return genres.filter { it.id !in present }
        }
    }
}

/** One live page on a given session. */
internal fun channelPageAttempt(
    syncer: StalkerSyncer,
    creds: StalkerCredentials,
    genreId: String?,
    page: Int,
): suspend (StalkerSession) -> StalkerClient.Page<StalkerClient.Channel> = { session ->
    syncer.fetchLivePage(creds, genreId ?: "*", page, session)
}
