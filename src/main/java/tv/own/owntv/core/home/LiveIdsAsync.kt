/*
 * Collects the active live source ids for a profile into a set, which drops any duplicates.
 */
package tv.own.owntv.core.home

import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.repository.activeSourceIds

internal suspend fun HomeFeedReader.liveIdsAsync(profileId: Long): Set<Long> =
    activeSourceIds(settings, sourceDao, profileId, MediaType.LIVE).toSet()
