package tv.own.owntv.core.sync

import tv.own.owntv.core.stalker.StalkerClient
import tv.own.owntv.core.stalker.StalkerCredentials
import tv.own.owntv.core.stalker.StalkerSession

/**
 * Fetches the entire live channel list for the given session in a single client call.
 */
internal class SyncLiveBulkFetch(
    private val syncer: StalkerSyncer,
    private val creds: StalkerCredentials,
) : suspend (StalkerSession) -> List<StalkerClient.Channel> {

    /**
     * One request covers the whole live list; no genre filter or paging applies, so the result is
     * every channel the portal returns.
     */
    override suspend operator fun invoke(session: StalkerSession) =
        syncer.client.getAllChannels(session.apiBase, creds.mac, session.token, creds.userAgent)
}
