/*
 * Fetches page 1 of a single genre through the caller's page fetcher, keyed by the genre's id.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.stalker.StalkerClient

internal suspend fun fetchGenreFirstPage(
  fetchPage: suspend (catId: String, page: Int) -> StalkerClient.Page<StalkerClient.VodItem>,
  cat: StalkerClient.Genre,
): StalkerClient.Page<StalkerClient.VodItem> {
  return fetchPage(cat.id, 1)
}
