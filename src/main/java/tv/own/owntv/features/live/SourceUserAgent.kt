/*
 * Gives the user agent of a channel's source, or null when the lookup returns no source.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.database.entity.ChannelEntity

internal suspend fun LiveViewModel.sourceUserAgent(channel: ChannelEntity): String? =
    sourceDao.getById(channel.sourceId)?.userAgent
