package tv.own.owntv.core.customize

import tv.own.owntv.core.database.entity.ChannelEntity

/** The guide channel ids the user matched to channels, keyed by [CustomizeKeys.channel]. */
class EpgMatchResolver(private val matches: Map<String, String>) {
    /** The id matched to [ch], or null when the user matched none (its own xmltv id then applies). */
    fun epgIdFor(ch: ChannelEntity): String? = matches[CustomizeKeys.channel(ch)]
}
