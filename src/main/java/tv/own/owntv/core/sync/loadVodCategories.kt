/*
 * Asks the syncer's client for VOD categories, combining the session's API base and token with the
 * credentials' MAC and user agent.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.stalker.StalkerClient
import tv.own.owntv.core.stalker.StalkerCredentials
import tv.own.owntv.core.stalker.StalkerSession

internal suspend fun StalkerSyncer.loadVodCategories(
  creds: StalkerCredentials,
  session: StalkerSession,
): List<StalkerClient.Genre> {
  return client.getVodCategories(session.apiBase, creds.mac, session.token, creds.userAgent)
}
