/*
 * Requests page 1 with category id "*" through the supplied fetcher and returns its page
 * unchanged.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.stalker.StalkerClient

internal suspend fun fetchBulkFirstPage(
  fetchPage: suspend (catId: String, page: Int) -> StalkerClient.Page<StalkerClient.VodItem>,
): StalkerClient.Page<StalkerClient.VodItem> {
  return fetchPage("*", 1)
}
