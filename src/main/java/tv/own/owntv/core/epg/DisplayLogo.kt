package tv.own.owntv.core.epg

import tv.own.owntv.core.database.entity.ChannelEntity

/** The logo a channel shows: its guide's `<icon>` where that guide's logos are in use, else its own. */
fun getDisplayLogoUrl(channel: ChannelEntity): String? = EpgLogoStore.iconFor(channel) ?: channel.logoUrl
