package tv.own.owntv.core.database.dao

import tv.own.owntv.core.model.MediaType

/** One custom-category member as an export row. */
data class CustomCategoryMemberExportRow(
    val profileId: Long,
    val mediaType: MediaType,
    val itemId: Long,
    val contextKey: String,
    val position: Int,
    val sourceId: Long,
    val remoteId: String?,
    val name: String?,
)
