package tv.own.owntv.core.sync

import android.util.Log
import java.io.IOException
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
        )
    }

    suspend fun syncMovies(
        source: SourceEntity,
        progress: SyncCounters,
        stats: SyncStatsCollector,
        creds: StalkerCredentials,
        budget: AdaptivePortalLimiter,
    ) {
        val order = AtomicInteger()
        pagedCatalog(
            source, SyncPhase.MOVIES, progress, creds, MediaType.MOVIE, stats, support.movieAdapter.erased(), "movies",
            { session -> loadVodCategories(creds, session) },
            { catId, page -> auth.withAuthRetry(creds) { loadVodPage(creds, it, catId, page) } },
            { item, src, catDbId ->
                MovieEntity(
                    sourceId = src.id, categoryId = catDbId, name = item.name, posterUrl = item.posterUrl,
                    year = item.year?.take(4)?.toIntOrNull(), rating = item.rating, plot = item.description,
                    streamUrl = item.cmd, remoteId = item.id, sortOrder = order.getAndIncrement(),
                )
            },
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
        val order = AtomicInteger()
        pagedCatalog(
            source, SyncPhase.SERIES, progress, creds, MediaType.SERIES, stats, support.seriesAdapter.erased(), "series",
            SeriesCategoriesFetch(this, creds)::invoke,
            { catId, page ->
                auth.withAuthRetry(creds) { client.getSeriesPage(it.apiBase, creds.mac, it.token, creds.userAgent, catId, page) }
            },
            { item, src, catDbId ->
                SeriesEntity(
                    sourceId = src.id, categoryId = catDbId, name = item.name, posterUrl = item.posterUrl,
                    year = item.year?.take(4)?.toIntOrNull(), rating = item.rating, plot = item.description,
                    remoteId = item.id, sortOrder = order.getAndIncrement(),
                )
            },
            budget,
        )
    }

    /**
     * Runs [PagedCatalogSync] over a paged list. Its pages count from 0 and end at the first empty
     * one; the portal's count from 1, so a page past the declared total reads as empty.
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
        fetchPortalPage: suspend (categoryId: String, page: Int) -> StalkerClient.Page<StalkerClient.VodItem>,
        map: (StalkerClient.VodItem, SourceEntity, Long?) -> Any,
        budget: AdaptivePortalLimiter,
    ) {
        val fetchPage: suspend (String, Int) -> List<Any?> = { categoryId, pageIndex ->
            val page = fetchPortalPage(categoryId, pageIndex + 1)
            val perPage = page.maxPageItems.takeIf { it > 0 } ?: page.items.size
            if (perPage == 0 || pageIndex * perPage >= page.totalItems) emptyList() else page.items
        }
        val walker = PagedCatalogSync(
            source, phase, progress, this, creds, mediaType, stats, adapter, countsKey, null, countsKey,
            fetchCategories, fetchPage, { item, src, catDbId -> map(item as StalkerClient.VodItem, src, catDbId) }, budget,
        )
        coroutineScope { with(walker) { invoke() } }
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
