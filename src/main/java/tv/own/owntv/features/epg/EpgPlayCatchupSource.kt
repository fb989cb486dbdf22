/*
 * Resolves a channel to its source row by looking up its sourceId through sourceDao.
 */
package tv.own.owntv.features.epg

import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.SourceEntity

internal suspend fun EpgViewModel.playCatchupSource(channel: ChannelEntity): SourceEntity? =
    sourceDao.getById(channel.sourceId)
