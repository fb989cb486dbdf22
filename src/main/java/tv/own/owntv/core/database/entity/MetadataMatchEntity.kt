package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The metadata id a title [key] was matched to. */
@Entity(tableName = "metadata_match")
data class MetadataMatchEntity(
    @PrimaryKey val key: String,
    val tmdbId: Long,
)
