/*
 * Fetches one VOD page for a category via the syncer's client, pairing the session's base and
 * token with the credentials' MAC and user agent.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.stalker.StalkerClient
import tv.own.owntv.core.stalker.StalkerCredentials
import tv.own.owntv.core.stalker.StalkerSession

internal suspend fun StalkerSyncer.loadVodPage(
  creds: StalkerCredentials,
  session: StalkerSession,
  catId: String,
  page: Int,
): StalkerClient.Page<StalkerClient.VodItem> {
  return client.getVodPage(session.apiBase, creds.mac, session.token, creds.userAgent, catId, page)
}
