package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One series of a source (table `series`; the view `tv_series` names it too). */
@Entity(
    tableName = "series",
    indices = [Index("sourceId", "remoteId"), Index("categoryId")],
)
/**
 * Only sourceId and name lack defaults; id 0 lets Room assign the key on insert.
 */
data class SeriesEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceId: Long,
    val categoryId: Long? = null,
    val name: String,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val plot: String? = null,
    val remoteId: String? = null,
    val addedAt: Long? = null,
    val sortOrder: Int = 0,
    val httpHeaders: String? = null,
    val contentHash: Int = 0,
    val canonicalTitle: String = "",
    val titleSignature: String = "",
    val parsedYear: Int? = null,
    val providerLanguage: String? = null,
    val qualityRank: Int = 0,
    val advertisedCapabilities: String? = null,
)
