/*
 * Fetches the profile's recently watched channels with their watch times, limited to the given
 * channel ids, as a single snapshot of the DAO flow.
 */
package tv.own.owntv.core.home

import kotlinx.coroutines.flow.first
import tv.own.owntv.core.database.dao.ChannelWithWatchedAt

internal suspend fun HomeFeedReader.recentLiveAsync(
    profileId: Long,
    profileChannelIds: Set<Long>,
): List<ChannelWithWatchedAt> =
    channelDao.recentlyWatchedWithTimestampFiltered(
        profileId,
        profileChannelIds.toList(),
        20,
    ).first()
