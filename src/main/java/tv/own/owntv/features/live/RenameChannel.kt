/*
 * Uses a custom channel name when one is stored under the channel's customization key, and
 * otherwise returns the channel unchanged.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.ChannelEntity

internal suspend fun renameChannel(ch: ChannelEntity, cust: SectionCustomizations): ChannelEntity {
    val custom = cust.itemNames[CustomizeKeys.channel(ch)]
    return if (custom != null) ch.copy(name = custom) else ch
}
