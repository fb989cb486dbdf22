/*
 * Looks up the source a channel belongs to by its sourceId; the result is nullable.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.SourceEntity

internal suspend fun LiveViewModel.sourceForChannel(channel: ChannelEntity): SourceEntity? =
    sourceDao.getById(channel.sourceId)
