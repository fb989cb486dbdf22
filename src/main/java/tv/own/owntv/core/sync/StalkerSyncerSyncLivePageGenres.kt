/*
 * Syncs live channels from a Stalker portal one genre at a time and hands each channel whose id is
 * not in bulkEmittedIds to emit, tagged with its genre id. Page 1 of a genre is fetched alone to
 * learn the item total and page size. The remaining pages are then fetched concurrently in windows
 * whose width is read from the limiter. Failed pages add to the shared pageFailures counter and
 * are skipped, while cancellation stops the sync.
 */
package tv.own.owntv.core.sync

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import tv.own.owntv.core.stalker.StalkerClient
import tv.own.owntv.core.stalker.StalkerCredentials

/**
 * Per-genre Stalker live sync. [emit] receives every channel that is not in
 * [bulkEmittedIds], together with the genre id it belongs to.
 *
 * Page 1 is fetched sequentially (it carries `total_items` and
 * `max_page_items`, which are needed to drive the count-known pagination);
 * pages 2..N then go through [fetchGenreWindow] in windows of up to
 * [AdaptivePortalLimiter.max] pages.
 */
internal class StalkerSyncerSyncLivePageGenres(
    private val context: CoroutineContext,
    private val syncer: StalkerSyncer,
    private val credentials: StalkerCredentials,
    private val limiter: AdaptivePortalLimiter,
    private val pageFailures: AtomicInteger,
    private val label: String,
    private val bulkEmittedIds: HashSet<String>,
    private val emit: suspend (StalkerClient.Channel, String) -> Unit,
) {
    /**
     * Genres run strictly in sequence, so only pages of the same genre ever overlap.
     */
    suspend operator fun invoke(genres: List<StalkerClient.Genre>) {
        genres.forEachIndexed { index, genre ->
            context.ensureActive()

            // Page 1 is sequential — it carries `total_items`,
            // `max_page_items` and the first slice of items.
            val page1 =
                try {
                    syncer.fetchPage(credentials, genre.id, 1, limiter)
                } catch (e: CancellationException) {
                    // Rethrown before the generic handler so that cancellation is never counted as
                    // a page failure.
                    throw e
                } catch (e: Exception) {
                    pageFailures.incrementAndGet()
                    Log.w(TAG, "$label genre=${genre.id} page1 failed (${e.message})")
                    // Without page 1 there is no total to paginate from, so the whole genre is
                    // skipped.
                    return@forEachIndexed
                }
            page1.items.forEach { channel ->
                if (channel.id !in bulkEmittedIds) emit(channel, genre.id)
            }

            // Without a reported page size, the size of page 1 is used instead.
            val maxPerPage = page1.maxPageItems.takeIf { it > 0 } ?: page1.items.size
            // Ceiling division capped at MAX_GENRE_PAGES. For example, 95 items at 14 per page
            // gives (95 + 13) / 14 = 7 pages.
            val pagesTotal =
                if (maxPerPage > 0) {
                    ((page1.totalItems + maxPerPage - 1) / maxPerPage).coerceAtMost(MAX_GENRE_PAGES)
                } else {
                    // Both the reported size and page 1 are empty, so only page 1 counts and the
                    // loop below never runs.
                    1
                }
            Log.i(
                TAG,
                "$label genre ${index + 1}/${genres.size} id=${genre.id} " +
                    "'${genre.title}' total=${page1.totalItems} maxPer=$maxPerPage pages=$pagesTotal",
            )

            var page = 2

            while (page <= pagesTotal) {
                context.ensureActive()

                // With page 2, max 4 and 7 pages, the windows are 2..5 and then 6..7. limiter.max
                // is read again for each window.
                val windowEnd = minOf(page + limiter.max - 1, pagesTotal)

                // coroutineScope returns only after every fetch in the window has finished, so
                // emission starts once the whole window is done.
                val pages: List<StalkerClient.Page<StalkerClient.Channel>?> =
                    coroutineScope {
                        fetchGenreWindow(page, windowEnd, syncer, credentials, genre, limiter, pageFailures, label)
                    }

                // awaitAll keeps request order, so channels are emitted in page order, and null
                // entries are pages that failed.
                pages.forEach { pagePayload ->
                    pagePayload?.items?.forEach { channel ->
                        if (channel.id !in bulkEmittedIds) emit(channel, genre.id)
                    }
                }

                page = windowEnd + 1
            }
        }
    }

    private suspend fun CoroutineScope.fetchGenreWindow(
        page: Int,
        windowEnd: Int,
        syncer: StalkerSyncer,
        credentials: StalkerCredentials,
        genre: StalkerClient.Genre,
        limiter: AdaptivePortalLimiter,
        pageFailures: AtomicInteger,
        label: String,
    ): List<StalkerClient.Page<StalkerClient.Channel>?> =
        (page..windowEnd).map { p ->
            async {
                try {
                    syncer.fetchPage(credentials, genre.id, p, limiter)
                } catch (e: CancellationException) {
                    // Rethrows only if this coroutine itself is cancelled. Otherwise the page
                    // becomes null without being counted as a failure.
                    currentCoroutineContext().ensureActive()
                    null
                } catch (e: Exception) {
                    // Counted on the shared counter. Returning null lets the rest of the window
                    // continue.
                    pageFailures.incrementAndGet()
                    Log.w(TAG, "$label genre=${genre.id} page $p failed (${e.message})")
                    null
                }
            }
        }.awaitAll()

    private companion object {
        const val TAG = "SyncManager"
        const val MAX_GENRE_PAGES = 5000
    }
}
