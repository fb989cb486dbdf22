/*
 * Forwards a category id and page number unchanged to the supplied fetcher and returns its page;
 * nothing is validated here.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.stalker.StalkerClient

internal suspend fun fetchWorkerPage(
  fetchPage: suspend (catId: String, page: Int) -> StalkerClient.Page<StalkerClient.VodItem>,
  catId: String,
  page: Int,
): StalkerClient.Page<StalkerClient.VodItem> {
  return fetchPage(catId, page)
}
