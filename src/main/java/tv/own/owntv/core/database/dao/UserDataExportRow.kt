package tv.own.owntv.core.database.dao

/**
 * A favourite or resume point of one source, for export. Favourites fill [type], [itemId], [addedAt] and
 * [sourceId]; resume points fill [mediaType], [contentId] and the positions.
 */
data class UserDataExportRow(
    val profileId: Long,
    val type: String? = null,
    val itemId: Long? = null,
    val addedAt: Long? = null,
    val sourceId: Long? = null,
    val mediaType: String? = null,
    val contentId: Long? = null,
    val positionMs: Long? = null,
    val durationMs: Long? = null,
    val viewedAtMs: Long? = null,
)
