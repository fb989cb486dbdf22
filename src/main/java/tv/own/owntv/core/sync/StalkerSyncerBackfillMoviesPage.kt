package tv.own.owntv.core.sync

import tv.own.owntv.core.stalker.StalkerClient
import tv.own.owntv.core.stalker.StalkerCredentials
import tv.own.owntv.core.stalker.StalkerSession

/**
 * Thin wrapper around [StalkerClient.getVodPage] that fetches one page of a movie
 * category for the backfill.
 */
internal suspend fun StalkerSyncer.backfillMoviesPage(
    creds: StalkerCredentials,
    catId: String,
    page: Int,
    session: StalkerSession,
): StalkerClient.Page<StalkerClient.VodItem> = client.getVodPage(
    session.apiBase,
    creds.mac,
    session.token,
    creds.userAgent,
    catId,
    page,
)
