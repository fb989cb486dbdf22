/*
 * Fetches an inclusive window of pages for one genre concurrently in the given scope, one
 * SyncLivePageFetch per page, and waits for all of them.
 */
package tv.own.owntv.core.sync

import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import tv.own.owntv.core.stalker.StalkerClient
import tv.own.owntv.core.stalker.StalkerCredentials

internal class SyncLiveWindowFetch(
    private val page: Ref.IntRef,
    private val windowEnd: Int,
    private val syncer: StalkerSyncer,
    private val creds: StalkerCredentials,
    private val genre: StalkerClient.Genre,
    private val budget: AdaptivePortalLimiter,
    private val pageFailures: AtomicInteger,
    private val label: String
) : suspend (CoroutineScope) -> List<StalkerClient.Page<StalkerClient.Channel>?> {

    /**
     * From page.element 3 to windowEnd 5, this starts pages 3, 4 and 5 and returns them in page
     * order, with null where a page failed; the page counter is not advanced here.
     */
    override suspend operator fun invoke(scope: CoroutineScope): List<StalkerClient.Page<StalkerClient.Channel>?> =
        (page.element..windowEnd).map { p ->
            scope.async { SyncLivePageFetch(syncer, creds, genre, p, budget, pageFailures, label)(this) }
        }.awaitAll()
}
