/*
 * Lists the portal's series genres for one session, combining the session's endpoint and token
 * with the device credentials.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.stalker.StalkerClient
import tv.own.owntv.core.stalker.StalkerCredentials
import tv.own.owntv.core.stalker.StalkerSession

/** Series genre listing for one authenticated portal session. */
internal class SeriesCategoriesFetch(
    private val syncer: StalkerSyncer,
    private val credentials: StalkerCredentials,
) {
    /**
     * The result is returned unfiltered.
     */
    suspend operator fun invoke(session: StalkerSession): List<StalkerClient.Genre> =
        syncer.client.getSeriesCategories(
            session.apiBase, credentials.mac, session.token, credentials.userAgent,
        )
}
