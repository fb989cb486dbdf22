package tv.own.owntv.core.sports

import tv.own.owntv.core.database.entity.ChannelEntity

/**
 * One playable row on the Watch screen page, whatever tier found it. [guideTitle]
 * is the title the guide gave for this channel, or null. [facets] defaults to the
 * facets parsed from the channel name.
 */
data class WatchOption(
    val channel: ChannelEntity,
    val tier: WatchTier,
    val guideTitle: String? = null,
    val facets: ChannelFacets = ChannelFacets.of(channel.name),
)
