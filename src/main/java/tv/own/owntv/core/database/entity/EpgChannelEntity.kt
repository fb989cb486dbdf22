package tv.own.owntv.core.database.entity

/**
 * Only sourceId and epgChannelId are required; every name, icon and normalized field defaults to
 * null.
 */
data class EpgChannelEntity(
    val id: Long = 0,
    val sourceId: Long,
    val epgChannelId: String,
    val displayName: String? = null,
    val iconUrl: String? = null,
    val normName: String? = null,
    val normId: String? = null,
)
