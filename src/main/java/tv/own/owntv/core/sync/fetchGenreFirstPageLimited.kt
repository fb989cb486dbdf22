/*
 * Runs the genre first-page fetch inside limiter.withPermit, so the request is gated by the
 * limiter; the page is returned as-is.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.stalker.StalkerClient

internal suspend fun fetchGenreFirstPageLimited(
  limiter: AdaptivePortalLimiter,
  fetchPage: suspend (catId: String, page: Int) -> StalkerClient.Page<StalkerClient.VodItem>,
  cat: StalkerClient.Genre,
): StalkerClient.Page<StalkerClient.VodItem> = limiter.withPermit {
  fetchGenreFirstPage(fetchPage, cat)
}
