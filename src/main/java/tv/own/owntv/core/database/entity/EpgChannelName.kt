package tv.own.owntv.core.database.entity

/** A channel id ↔ display name pair from an EPG source. */
data class EpgChannelName(
    val epgChannelId: String,
    val displayName: String?,
    /** Normalized display name. */
    val normName: String?,
    /** Normalized channel id. */
    val normId: String?,
)
