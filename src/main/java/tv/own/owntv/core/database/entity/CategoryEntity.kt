package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import tv.own.owntv.core.model.MediaType

/**
 * A provider folder of one source and one media type. The views `channel_groups`, `vod_movie_groups` and
 * `series_groups` show them per type and per profile linked to the source.
 */
@Entity(
    tableName = "categories",
    indices = [Index("sourceId", "type")],
)
data class CategoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceId: Long,
    val type: MediaType,
    val remoteId: String? = null,
    val name: String,
    val sortOrder: Int = 0,
)
