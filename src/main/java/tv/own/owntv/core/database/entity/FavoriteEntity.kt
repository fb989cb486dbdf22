package tv.own.owntv.core.database.entity

import androidx.room.Entity
import tv.own.owntv.core.model.MediaType

/** A favourite item of a profile. */
@Entity(tableName = "favorites", primaryKeys = ["profileId", "type", "itemId"])
data class FavoriteEntity(
    val profileId: Long,
    val type: MediaType,
    val itemId: Long,
    val addedAt: Long = System.currentTimeMillis(),
    val sourceId: Long? = null,
)
