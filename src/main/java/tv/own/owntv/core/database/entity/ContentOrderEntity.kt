package tv.own.owntv.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import tv.own.owntv.core.model.MediaType

/** The position of one item in a profile's custom order of a context (a category, favourites …). */
@Entity(tableName = "content_order", primaryKeys = ["profile_id", "media_type", "context_key", "item_id"])
data class ContentOrderEntity(
    @ColumnInfo(name = "profile_id") val profileId: Long,
    @ColumnInfo(name = "media_type") val mediaType: MediaType,
    @ColumnInfo(name = "context_key") val contextKey: String,
    @ColumnInfo(name = "item_id") val itemId: Long,
    val position: Int,
)
