package tv.own.owntv.core.sync

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import tv.own.owntv.core.stalker.StalkerClient

/** Fetch one category's first page with retries.
 *  A failure is counted, logged and represented by a null page;
 *  cancellation still propagates. */
internal suspend fun StalkerSyncer.fetchGenreFirstPageSafely(
  logPrefix: String,
  cat: StalkerClient.Genre,
  pageFailures: AtomicInteger,
  catMap: Map<String, Long>,
  limiter: AdaptivePortalLimiter,
  fetchPage: suspend (catId: String, page: Int) -> StalkerClient.Page<StalkerClient.VodItem>,
): Triple<StalkerClient.Genre, StalkerClient.Page<StalkerClient.VodItem>?, Long?> {
  val page1 = try {
    // The limited call sits inside the retry block, so each attempt takes its own permit.
    retryTransient("$logPrefix cat=${cat.id} page=1") {
      fetchGenreFirstPageLimited(limiter, fetchPage, cat)
    }
  } catch (c: CancellationException) {
    throw c
  } catch (e: Exception) {
    // Counted once per category, whichever attempt failed.
    pageFailures.incrementAndGet()
    Log.w("SyncManager", "$logPrefix cat=${cat.id} page1 failed (${e.message})")
    null
  }
  // The third value is null when catMap has no entry for cat.id.
  return Triple(cat, page1, catMap[cat.id])
}
