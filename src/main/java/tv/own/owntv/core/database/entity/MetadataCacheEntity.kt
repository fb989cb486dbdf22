package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached metadata of one title, by [key]. The paths are the metadata API's image paths; [genresJson] is a JSON
 * array of genre names, [castJson] the cast as the API sends it and [trailerKey] the YouTube key of its trailer.
 */
@Entity(tableName = "metadata_cache")
data class MetadataCacheEntity(
    @PrimaryKey val key: String,
    val posterPath: String? = null,
    val backdropPath: String? = null,
    val logoPath: String? = null,
    val overview: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val genresJson: String? = null,
    val castJson: String? = null,
    val trailerKey: String? = null,
)
