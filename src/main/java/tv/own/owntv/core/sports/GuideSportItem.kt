package tv.own.owntv.core.sports

import tv.own.owntv.core.database.entity.ChannelEntity

/**
 * One guide broadcast of a sport, with its time span and channels.
 */
data class GuideSportItem(
    val sport: GuideSport,
    val title: String,
    val startMs: Long,
    val stopMs: Long,
    /** Channels carrying the broadcast. */
    val channels: List<ChannelEntity>,
)
