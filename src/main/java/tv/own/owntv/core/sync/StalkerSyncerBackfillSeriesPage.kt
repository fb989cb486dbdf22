package tv.own.owntv.core.sync

import tv.own.owntv.core.stalker.StalkerClient
import tv.own.owntv.core.stalker.StalkerCredentials
import tv.own.owntv.core.stalker.StalkerSession

/**
 * Thin wrapper around [StalkerClient.getSeriesPage] that fetches one page of a
 * series category for the backfill.
 */
internal suspend fun StalkerSyncer.backfillSeriesPage(
    creds: StalkerCredentials,
    catId: String,
    page: Int,
    session: StalkerSession,
): StalkerClient.Page<StalkerClient.VodItem> = client.getSeriesPage(
    session.apiBase,
    creds.mac,
    session.token,
    creds.userAgent,
    catId,
    page,
)
