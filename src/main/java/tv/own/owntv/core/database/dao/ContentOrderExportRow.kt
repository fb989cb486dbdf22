package tv.own.owntv.core.database.dao

import tv.own.owntv.core.model.MediaType

/**
 * Source-scoped snapshot row of a custom category order.
 */
data class ContentOrderExportRow(
    val profileId: Long,
    val mediaType: MediaType,
    val itemId: Long,
    val contextKey: String,
    val position: Int,
    val sourceId: Long,
    val remoteId: String?,
    val name: String?,
)
