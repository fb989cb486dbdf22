package tv.own.owntv.core.data.repository

import tv.own.owntv.core.database.OwnTVDatabase

/** How many channels of the playlists [sourceIds] offer catch-up; no playlists count none. */
suspend fun catchupChannelCountFlow(sourceIds: List<Long>, db: OwnTVDatabase): Int =
    if (sourceIds.isEmpty()) 0 else db.channelDao().countCatchup(sourceIds)
