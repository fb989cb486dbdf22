/*
 * Fetches the channels around the given channel, delegating to channelsAroundChannel.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.database.entity.ChannelEntity

internal suspend fun LiveViewModel.zapListAroundChannel(channel: ChannelEntity) =
    channelsAroundChannel(channel)
