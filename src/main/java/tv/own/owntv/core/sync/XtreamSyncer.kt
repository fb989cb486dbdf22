/*
 * Builds three phase descriptions (live channels, movies, series) and drives a sync through them.
 * Each phase pairs a category fetch with a stream factory that turns raw list fields into entity
 * rows: it maps remote category ids to local ids, numbers rows with a counter and reports each
 * item's category. `sync` starts every phase under one coroutine scope and reads the per-table
 * counts from a shared stats collector. When a whole list comes back short, `sliceByCategory`
 * reads categories one at a time and skips ids the bulk pass already saw. `pruneAfterFallback`
 * then deletes stored rows only inside the categories that answered.
 */
package tv.own.owntv.core.sync

import android.util.Log
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.parser.XtCategory
import tv.own.owntv.core.parser.XtreamClient

/**
 * Syncs an Xtream Codes account: live, movie and series phases side by side, each refreshing its
 * categories and reading its whole list in one request; when that list is cut short, the rest is
 * read category by category. Rows are written only when their content hash changed, and on a
 * source synced before, what the provider no longer lists is pruned.
 */
class XtreamSyncer(
    val xtream: XtreamClient,
    val support: SyncSupport,
    val bulkInsertHelper: BulkInsertHelper,
) {
    /** One phase: its rows' adapter and tables, its categories, and its lists. */
    class XtreamPhase(
        val phase: SyncPhase,
        val type: MediaType,
        val adapter: ContentAdapter<Any>,
        val table: String,
        val ftsTable: String?,
        val timingKey: String?,
        val countsKey: String,
        val fetchCategories: suspend (onBytes: (Long) -> Unit) -> List<XtCategory>,
        val makeStreams: (idsByRemoteId: Map<String, Long>, onCategory: (String?) -> Unit) -> XtreamStreams,
    )

    /** A phase's list, whole ([category] null) or of one category; returns the items read. */
    class XtreamStreams(private val stream: suspend (category: XtCategory?, add: suspend (Any) -> Unit) -> Int) {
        /** The whole list in one request. */
        suspend fun bulk(add: suspend (Any) -> Unit) {
            // Passing null picks the whole-list branch of the phase's stream lambda; the item
            // count it returns is dropped.
            stream(null, add)
        }

        /**
         * One category's items are passed to add as they arrive; the returned count is dropped
         * here as well.
         */
        suspend fun byCategory(category: XtCategory, add: suspend (Any) -> Unit) {
            stream(category, add)
        }

        /** One category's list written in batches through [fetchAndUpsert]; it answered in full when this returns. */
        @JvmName("byCategoryBatched")
        suspend fun byCategory(category: XtCategory, fetchAndUpsert: suspend (List<XtStream>) -> UpsertResult): CategoryFetchOutcome {
            // This buffer is reused for every batch, so it holds at most BATCH_SIZE items at a
            // time.
            val batch = ArrayList<XtStream>()
            stream(category) { item ->
                batch += item
                // A copy goes out because the buffer is cleared straight after. With BATCH_SIZE
                // 500, 1,234 items are written as 500, then 500, then 234 (the last write happens
                // after the stream ends).
                if (batch.size >= BATCH_SIZE) fetchAndUpsert(batch.toList()).also { batch.clear() }
            }
            // The remainder is passed without a copy because the buffer is not used again.
            if (batch.isNotEmpty()) fetchAndUpsert(batch)
            // This line is reached only when the stream returned without throwing, so the outcome
            // is complete, with one succeeded id and a category total of 1. A failure propagates
            // to the caller instead.
            return CategoryFetchOutcome(true, setOf(category.id), 1)
        }
    }

    /**
     * Counts are read under the keys "channels", "movies" and "series". A key no phase recorded,
     * such as a type that was not selected, gives 0.
     */
    suspend fun sync(source: SourceEntity, progress: SyncCounters, types: SyncContentTypes): SyncResult.Success {
        val stats = SyncStatsCollector()
        // coroutineScope returns only after every child started in syncAllTypes has finished. The
        // semaphore holds PARALLEL_PHASES permits, which is 3.
        coroutineScope { syncAllTypes(types, Semaphore(PARALLEL_PHASES), this@XtreamSyncer, source, progress, stats) }
        return SyncResult.Success(
            stats.processedCounts["channels"] ?: 0,
            stats.processedCounts["movies"] ?: 0,
            stats.processedCounts["series"] ?: 0,
            stats.warnings.toList(),
        )
    }

    /**
     * This is the only phase entry that returns the block's result; movies and series discard
     * theirs.
     */
    suspend fun syncLive(src: SourceEntity, progress: SyncCounters, stats: SyncStatsCollector): Int =
        SyncXtreamPhaseBlock(src, livePhase(src), progress, this, stats)()

    suspend fun syncMovies(src: SourceEntity, progress: SyncCounters, stats: SyncStatsCollector) {
        SyncXtreamPhaseBlock(src, moviePhase(src), progress, this, stats)()
    }

    suspend fun syncSeries(src: SourceEntity, progress: SyncCounters, stats: SyncStatsCollector) {
        SyncXtreamPhaseBlock(src, seriesPhase(src), progress, this, stats)()
    }

    /**
     * Channel rows get an FTS table. number is kept only when sourceOrder is positive. A category
     * id with no entry in ids gives a null categoryId. The order counter is created per
     * makeStreams call, so each call numbers its rows from 0.
     */
    private fun livePhase(src: SourceEntity) = XtreamPhase(
        SyncPhase.LIVE, MediaType.LIVE, support.channelAdapter.erased(), "channels", "channels_fts", "channels", "channels",
        fetchCategories = { xtream.liveCategories(src) },
        makeStreams = { ids, onCategory ->
            val order = AtomicInteger()
            val toChannel = { id: String, categoryId: String?, title: String, streamUrl: String, logoUrl: String?, sourceOrder: Int, _: Boolean, _: Int, _: String? ->
                onCategory(categoryId)
                ChannelEntity(
                    sourceId = src.id, categoryId = categoryId?.let { ids[it] }, name = title, logoUrl = logoUrl, streamUrl = streamUrl,
                    number = sourceOrder.takeIf { it > 0 }, remoteId = id, sortOrder = order.getAndIncrement(),
                )
            }
            XtreamStreams { category, add ->
                if (category == null) streamLiveChannels(this, src, toChannel) { add(it) }
                else streamLiveCategory(this, src, toChannel, category) { add(it) }
            }
        },
    )

    /**
     * Movies have no FTS table. containerExt is the text after the last '.', so ".../12.mkv" gives
     * "mkv"; with no dot the whole URL is kept. addedAt is multiplied by 1000 (1,000 becomes
     * 1,000,000), and a zero or negative value becomes null, as does such a rating.
     */
    private fun moviePhase(src: SourceEntity) = XtreamPhase(
        SyncPhase.MOVIES, MediaType.MOVIE, support.movieAdapter.erased(), "movies", null, "movies", "movies",
        fetchCategories = { xtream.vodCategories(src) },
        makeStreams = { ids, onCategory ->
            val order = AtomicInteger()
            val toMovie = { id: String, categoryId: String?, title: String, rating: Double, posterUrl: String?, _: String?, streamUrl: String, addedAt: Long ->
                onCategory(categoryId)
                MovieEntity(
                    sourceId = src.id, categoryId = categoryId?.let { ids[it] }, name = title, posterUrl = posterUrl,
                    rating = rating.takeIf { it > 0 }, streamUrl = streamUrl, containerExt = streamUrl.substringAfterLast('.'),
                    remoteId = id, addedAt = addedAt.takeIf { it > 0 }?.times(1000L), sortOrder = order.getAndIncrement(),
                )
            }
            XtreamStreams { category, add ->
                if (category == null) streamVodMovies(this, src, toMovie) { add(it) }
                else streamVodCategory(this, src, toMovie, category) { add(it) }
            }
        },
    )

    /**
     * Series follow the movie rules for rating and addedAt. Their per-category branch goes through
     * syncSeriesStream rather than a stream*Category function.
     */
    private fun seriesPhase(src: SourceEntity) = XtreamPhase(
        SyncPhase.SERIES, MediaType.SERIES, support.seriesAdapter.erased(), "series", null, "series", "series",
        fetchCategories = { xtream.seriesCategories(src) },
        makeStreams = { ids, onCategory ->
            val order = AtomicInteger()
            val toSeries = { id: String, categoryId: String?, title: String, posterUrl: String?, rating: Double, _: String?, _: Int, _: Long, addedAt: Long ->
                onCategory(categoryId)
                SeriesEntity(
                    sourceId = src.id, categoryId = categoryId?.let { ids[it] }, name = title, posterUrl = posterUrl,
                    rating = rating.takeIf { it > 0 }, remoteId = id, addedAt = addedAt.takeIf { it > 0 }?.times(1000L),
                    sortOrder = order.getAndIncrement(),
                )
            }
            XtreamStreams { category, add ->
                if (category == null) streamSeriesAll(this, src, toSeries) { add(it) }
                else syncSeriesStream(src, toSeries, category) { add(it) }
            }
        },
    )

    /**
     * Reads [categories] one by one after a cut-short list, writing the items the bulk pass did not
     * reach ([seenIds] holds those it did). A category that fails leaves the outcome incomplete.
     */
    suspend fun sliceByCategory(
        ctx: CoroutineContext,
        phase: SyncPhase,
        label: String,
        progress: SyncCounters,
        categories: List<XtCategory>,
        insertFn: suspend (List<Any>) -> Unit,
        total: IntArray,
        bulkCount: Int,
        seenIds: HashSet<String>,
        remoteIdOf: (Any) -> String,
        fetch: suspend (XtCategory, suspend (Any) -> Unit) -> Unit,
    ): CategoryFetchOutcome {
        // Holds the remote ids of the categories that were read and written without an exception.
        val succeeded = HashSet<String>()
        for (category in categories) {
            // Stops between categories once the calling coroutine is cancelled.
            ctx.ensureActive()
            // Rows are collected per category and inserted only after that category's fetch has
            // finished.
            val rows = ArrayList<Any>()
            try {
                // seenIds.add is false for an id already taken by the bulk pass or an earlier
                // category, so an item listed twice is written once.
                sliceByCategoryComplete(category, fetch) { item -> if (seenIds.add(remoteIdOf(item))) rows += item }
                // With a size of 500, 1,234 new rows take three inserts.
                rows.chunked(BATCH_SIZE).forEach { insertFn(it) }
                // total is a one-element array the caller shares, so the running count survives
                // across calls and progress reports include the bulk pass.
                total[0] += rows.size
                progress.updateThrottled(phase, total[0])
                succeeded += category.id
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The failed category is left out of succeeded; the loop moves on to the next one.
                Log.w(TAG, "$label category ${category.id} failed (${e.message})")
            }
        }
        // For example, bulkCount 20,000 and total 23,500 log recovered=3500.
        Log.i(TAG, "$label per-category recovered=${total[0] - bulkCount} categories=${succeeded.size}/${categories.size}")
        // Complete means every category succeeded. An empty list gives 0 == 0, so it counts as
        // complete.
        return CategoryFetchOutcome(succeeded.size == categories.size, succeeded, categories.size)
    }

    /** After a recovery, prunes only inside the categories that answered. */
    suspend fun pruneAfterFallback(
        source: SourceEntity,
        phase: XtreamPhase,
        label: String,
        categoryNames: CategoryRefresh,
        fb: CategoryFetchOutcome,
        allSeenIds: Set<String>,
        stats: SyncStatsCollector,
    ) {
        // Answered categories whose remote id has no local id in the refresh are dropped.
        val categoryIds = fb.succeededCategoryRemoteIds.mapNotNull { categoryNames.idsByRemoteId[it] }
        // The three-argument pruneAfterFallback gets the local category ids, the adapter's
        // remoteIdsInCategories and the source id. Its result is the stored set that
        // pruneRemoteIds compares against.
        val stored = pruneAfterFallback(categoryIds, phase.adapter.remoteIdsInCategories, source.id)
        support.pruneRemoteIds(label, source.id, allSeenIds, stats, { stored }, phase.adapter.deleteByRemoteIds)
        // Categories are pruned only when every category answered; a partial recovery removes item
        // rows but keeps the categories.
        if (fb.complete) support.pruneCategories(source.id, phase.type, categoryNames.seenRemoteIds, label, stats)
    }

    companion object {
        private const val TAG = "SyncManager"

        /** Categories with no item in the whole list (the list left them out). */
        fun categoriesMissingFromBulk(categories: List<XtCategory>, seen: Set<String>): List<XtCategory> =
            categories.filter { it.id !in seen }

        /**
         * This size is shared by the batched byCategory and sliceByCategory.
         */
        const val BATCH_SIZE = 500
        /**
         * This is the permit count of the semaphore sync creates.
         */
        private const val PARALLEL_PHASES = 3
    }
}

/** An item of an Xtream list (a channel, movie or series row) as the phases carry it. */
typealias XtStream = Any
