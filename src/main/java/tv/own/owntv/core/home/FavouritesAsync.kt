/*
 * Returns the profile's favourite channels by taking the first emission of the DAO flow.
 */
package tv.own.owntv.core.home

import kotlinx.coroutines.flow.first
import tv.own.owntv.core.database.entity.ChannelEntity

internal suspend fun HomeFeedReader.favouritesAsync(profileId: Long): List<ChannelEntity> =
    channelDao.favoritesListAlpha(profileId).first()
