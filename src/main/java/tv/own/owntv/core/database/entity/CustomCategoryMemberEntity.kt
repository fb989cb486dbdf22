/*
 * Room row placing one media item in a profile's custom category, keyed by contextKey, with an
 * ordering position.
 */
package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import tv.own.owntv.core.model.MediaType

/**
 * Unique index: an item appears once per profile, context and media type.
 */
@Entity(
    tableName = "custom_category_members",
    indices = [Index(value = ["profileId", "contextKey", "mediaType", "itemId"], unique = true)],
)
data class CustomCategoryMemberEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val profileId: Long,
    val mediaType: MediaType,
    val contextKey: String,
    val itemId: Long,
    val position: Int,
)
