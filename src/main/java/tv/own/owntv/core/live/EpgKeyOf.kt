package tv.own.owntv.core.live

import java.util.Locale
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.ChannelEntity

/**
 * The key [channel]'s programmes are stored under: the user's EPG match first, else the channel's own
 * EPG id, trimmed and lowercased; null when both are blank.
 */
fun epgKeyOf(channel: ChannelEntity, cust: SectionCustomizations): String? =
    (cust.epgMatchResolver.epgIdFor(channel) ?: channel.epgChannelId)
        ?.trim()
        ?.lowercase(Locale.ROOT)
        ?.takeIf { it.isNotEmpty() }
