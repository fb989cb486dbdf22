/*
 * Pairs a channel with a tick value, with the channel first and the tick second.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.database.entity.ChannelEntity

internal fun ChannelEntity.keyedNowNext(tick: Int): Pair<ChannelEntity, Int> = this to tick
