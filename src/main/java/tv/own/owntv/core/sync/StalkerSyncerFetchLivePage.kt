package tv.own.owntv.core.sync

import tv.own.owntv.core.stalker.StalkerClient
import tv.own.owntv.core.stalker.StalkerCredentials
import tv.own.owntv.core.stalker.StalkerSession

/**
 * One call to [StalkerClient.getLiveChannelsPage] with the creds and session
 * pulled through.
 */
internal suspend fun StalkerSyncer.fetchLivePage(
    creds: StalkerCredentials,
    genreId: String,
    page: Int,
    session: StalkerSession,
): StalkerClient.Page<StalkerClient.Channel> =
    client.getLiveChannelsPage(session.apiBase, creds.mac, session.token, creds.userAgent, genreId, page)
