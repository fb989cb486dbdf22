/*
 * Reads a profile's sources once, rather than following them, and picks the id list of the section
 * a media type belongs to.
 */
package tv.own.owntv.core.repository

import kotlinx.coroutines.flow.first
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.settings.SettingsRepository

/** The ids of [profileId]'s sources that carry [type]'s section (episodes go with series). */
@Suppress("UNUSED_PARAMETER")
suspend fun activeSourceIds(
    settings: SettingsRepository,
    sourceDao: SourceDao,
    profileId: Long,
    type: MediaType,
): List<Long> {
    // first() takes the current snapshot only; a profile with no sources gives an empty list for
    // every type.
    val active = ActiveProfileSources(profileId, sourceDao.observeForProfile(profileId).first())
    return when (type) {
        MediaType.LIVE -> active.liveSourceIds
        MediaType.MOVIE -> active.movieSourceIds
        MediaType.SERIES, MediaType.EPISODE -> active.seriesSourceIds
    }
}
