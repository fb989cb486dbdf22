package tv.own.owntv.core.sync

import android.util.Log

import java.util.concurrent.CancellationException

import tv.own.owntv.core.database.entity.CatalogBackfillEntity
import tv.own.owntv.core.stalker.StalkerClient

/**
 * Single page fetch used by the paged backfill drain. The caller's [fetchPage]
 * lambda is the per-type Stalker page call; it runs under a [budget] permit
 * inside [StalkerSyncer.retryTransient].
 *
 * Cancellation is rethrown; any other failure is logged and yields `null`.
 */
@Suppress("TooGenericExceptionCaught") // CancellationException rethrown first
internal suspend fun <T> StalkerSyncer.backfillPage(
    label: String,
    row: CatalogBackfillEntity,
    p: Int,
    budget: AdaptivePortalLimiter,
    fetchPage: suspend (catId: String, page: Int) -> StalkerClient.Page<T>,
): StalkerClient.Page<T>? = try {
    retryTransient("$label backfill cat=${row.categoryRemoteId} page=$p") {
        // The permit is taken inside the retry, so each attempt acquires and releases its own.
        budget.withPermit { fetchPage(row.categoryRemoteId, p) }
    }
} catch (e: CancellationException) {
    // Must stay ahead of the Exception catch, or coroutine cancellation would be logged and turned
    // into a null page.
    throw e
} catch (e: Exception) {
    Log.w(
        "SyncManager",
        "$label backfill cat=${row.categoryRemoteId} page=$p failed (${e.message})",
    )
    // Null marks this page as failed.
    null
}
