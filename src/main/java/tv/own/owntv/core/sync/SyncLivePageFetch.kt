/*
 * Fetches one page of a genre's live channels through the syncer under the shared limiter. Any
 * ordinary failure becomes a null page and a bumped failure counter, so sibling page fetches keep
 * going.
 */
package tv.own.owntv.core.sync

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import tv.own.owntv.core.stalker.StalkerClient
import tv.own.owntv.core.stalker.StalkerCredentials

internal class SyncLivePageFetch(
    private val syncer: StalkerSyncer,
    private val creds: StalkerCredentials,
    private val genre: StalkerClient.Genre,
    private val p: Int,
    private val budget: AdaptivePortalLimiter,
    private val pageFailures: AtomicInteger,
    private val label: String
) : suspend (CoroutineScope) -> StalkerClient.Page<StalkerClient.Channel>? {

    /**
     * Cancellation is rethrown, so a cancelled sync stops instead of being counted as a failed
     * page.
     */
    override suspend operator fun invoke(scope: CoroutineScope): StalkerClient.Page<StalkerClient.Channel>? = try {
        syncer.fetchPage(creds, genre.id, p, budget)
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        pageFailures.incrementAndGet()
        Log.w("SyncManager", "$label genre=${genre.id} page=$p failed (${e.message})")
        null
    }
}
