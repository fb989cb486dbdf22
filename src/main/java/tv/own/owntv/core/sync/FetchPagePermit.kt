package tv.own.owntv.core.sync

import tv.own.owntv.core.stalker.StalkerClient
import tv.own.owntv.core.stalker.StalkerCredentials

/**
 * Fetch one channel page while holding a permit from [budget]. The request
 * itself runs through the syncer's auth manager (`withAuthRetry`) for the
 * given credentials.
 */
internal class FetchPagePermit(
    private val budget: AdaptivePortalLimiter,
    private val syncer: StalkerSyncer,
    private val creds: StalkerCredentials,
    private val genreId: String?,
    private val page: Int,
) {
    /**
     * The permit is held for the whole auth retry sequence, so a re-login and the repeated page
     * request use one slot of [budget], not one each.
     */
    suspend operator fun invoke(): StalkerClient.Page<StalkerClient.Channel> =
        budget.withPermit {
            syncer.auth.withAuthRetry(creds, channelPageAttempt(syncer, creds, genreId, page))
        }
}
