/*
 * Builds the zap list for a channel through the view model's buildZapList.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.database.entity.ChannelEntity

internal suspend fun LiveViewModel.zapListBuild(channel: ChannelEntity) = buildZapList(channel)
