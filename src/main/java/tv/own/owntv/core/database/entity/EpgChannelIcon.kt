package tv.own.owntv.core.database.entity

/** An icon URL for an EPG channel id. */
data class EpgChannelIcon(
    val epgChannelId: String,
    val iconUrl: String,
)
