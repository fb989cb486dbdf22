package tv.own.owntv.core.sync

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import tv.own.owntv.core.stalker.StalkerClient

/**
 * A page-fetch worker: drains [taskCh], fetches each page under the shared [budget], and
 * emits its items with their output sort indices onto [items].
 */
internal suspend fun CoroutineScope.pageWorker(
    taskCh: Channel<StalkerSyncer.PageTask>,
    ctx: CoroutineContext,
    syncer: StalkerSyncer,
    label: String,
    pageFailures: AtomicInteger,
    pagesFetched: AtomicInteger,
    budget: AdaptivePortalLimiter,
    fetchPage: suspend (String, Int) -> StalkerClient.Page<StalkerClient.VodItem>,
    items: Channel<Triple<StalkerClient.VodItem, Long?, Int>>,
) {
    // Several workers can share taskCh; this loop ends only once taskCh is closed and drained.
    for (task in taskCh) {
        val (catId, pageNo, catDbId, sortBase) = task
        // Checked before each fetch so a cancelled context stops before issuing another request.
        ctx.ensureActive()
        val where = "$label cat=$catId page=$pageNo"
        val pr: StalkerClient.Page<StalkerClient.VodItem> = try {
            syncer.retryTransient(where) {
                // The permit is taken inside the retry block, so each attempt acquires it and it
                // is not held between retries.
                budget.withPermit { fetchPage(catId, pageNo) }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation stops the worker instead of counting as a page failure.
            throw e
        } catch (e: Exception) {
            // Per-page skip: log + continue; don't abort the whole category.
            pageFailures.incrementAndGet()
            Log.w("SyncManager", "$label cat=$catId page=$pageNo failed (${e.message})")
            continue
        }
        pagesFetched.incrementAndGet()
        // Sort index is the page's base plus position, e.g. sortBase 200, third item gives 202;
        // send suspends while items is full.
        pr.items.forEachIndexed { i, it -> items.send(Triple(it, catDbId, sortBase + i)) }
    }
}
