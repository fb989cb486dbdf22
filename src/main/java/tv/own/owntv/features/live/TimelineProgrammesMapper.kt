package tv.own.owntv.features.live

import tv.own.owntv.core.database.entity.ChannelEntity

/**
 * Suspending, so an implementation may do work before returning the pair.
 */
internal typealias TimelineProgrammesMapper = suspend (
    channel: ChannelEntity,
    tick: Int
) -> Pair<ChannelEntity, Int>

// Pairs the current channel with the latest timeline tick.
internal val timelineProgrammesMapper: TimelineProgrammesMapper = { channel, tick ->
    channel to tick
}
