/*
 * Wraps a channel and a select callback into a tap handler.
 */
package tv.own.owntv.features.shell.components

import tv.own.owntv.core.database.entity.ChannelEntity

/**
 * Passing the channel fixes it, so each handler selects one channel.
 */
fun channelSelectAction(onSelect: (ChannelEntity) -> Unit, channel: ChannelEntity) =
    onTap@{ onSelect(channel) }
