/*
 * Works like the live id lookup, but for movie sources: it collects the active ids into a set
 * without duplicates.
 */
package tv.own.owntv.core.home

import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.repository.activeSourceIds

internal suspend fun HomeFeedReader.movieIdsAsync(profileId: Long): Set<Long> =
    activeSourceIds(settings, sourceDao, profileId, MediaType.MOVIE).toSet()
