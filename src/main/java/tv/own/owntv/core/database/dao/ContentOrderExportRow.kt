package tv.own.owntv.core.database.dao

import androidx.room.ColumnInfo
import tv.own.owntv.core.model.MediaType

/**
 * Source-scoped snapshot row of a custom category order.
 */
data class ContentOrderExportRow(
    @ColumnInfo(name = "profile_id") val profileId: Long,
    @ColumnInfo(name = "media_type") val mediaType: MediaType,
    @ColumnInfo(name = "item_id") val itemId: Long,
    @ColumnInfo(name = "context_key") val contextKey: String,
    val position: Int,
    @ColumnInfo(name = "source_id") val sourceId: Long,
    @ColumnInfo(name = "remote_id") val remoteId: String?,
    val name: String?,
)
