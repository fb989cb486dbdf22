/*
 * Defines the Room table for EPG programmes, where each source, channel id and start time may
 * appear in only one row. The other indexes serve lookups by channel and start time, and by stop
 * time.
 */
package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import tv.own.owntv.core.parser.EpgDetails

/** A single show. The non-unique indexes are also listed in OwnTVDatabase.EXPECTED_NON_UNIQUE_INDEXES. */
@Entity(
    tableName = "epg_programmes",
    indices = [
        Index(value = ["sourceId", "epgChannelId", "startMs"], unique = true),
        Index("epgChannelId", "startMs"),
        Index("stopMs"),
    ],
)
/**
 * With id left at 0, Room assigns the key on insert; contentHash stays 0 unless a caller sets it.
 */
data class EpgProgrammeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceId: Long,
    val epgChannelId: String,
    val startMs: Long,
    val stopMs: Long,
    val title: String,
    val description: String? = null,
    val contentHash: Int = 0,
    val categories: String? = null,
    val year: Int? = null,
    val rating: String? = null,
    val lengthMin: Int? = null,
    val episode: String? = null,
) {
    /**
     * Builds a new EpgDetails from the five detail columns on each read, the reverse of
     * withDetails.
     */
    val details: EpgDetails
        get() = EpgDetails(categories, year, rating, lengthMin, episode)
}
