/*
 * Room entity for one movie of a source. It holds playback fields, a contentHash and title-index
 * columns.
 */
package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One movie of a source (table `movies`; the view `vod_movies` names it too). */
@Entity(
    tableName = "movies",
    indices = [Index("sourceId", "remoteId"), Index("categoryId")],
)
/**
 * canonicalTitle and titleSignature default to empty strings and qualityRank to 0. In the series
 * table, an empty canonicalTitle marks a row the index pass has not yet read. An id of 0 lets
 * SQLite assign one on insert.
 */
data class MovieEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceId: Long,
    val categoryId: Long? = null,
    val name: String,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val durationSecs: Int? = null,
    val plot: String? = null,
    val streamUrl: String,
    val containerExt: String? = null,
    val remoteId: String? = null,
    val addedAt: Long? = null,
    val sortOrder: Int = 0,
    val httpHeaders: String? = null,
    val drmConfig: String? = null,
    val manifestType: String? = null,
    val contentHash: Int = 0,
    val canonicalTitle: String = "",
    val titleSignature: String = "",
    val parsedYear: Int? = null,
    val providerLanguage: String? = null,
    val qualityRank: Int = 0,
    val advertisedCapabilities: String? = null,
)
