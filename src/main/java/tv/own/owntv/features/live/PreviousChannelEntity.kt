/*
 * Re-fetches a channel by its id; the result is nullable.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.database.entity.ChannelEntity

internal suspend fun LiveViewModel.previousChannelEntity(
    previous: ChannelEntity,
): ChannelEntity? = channelDao.getById(previous.id)
