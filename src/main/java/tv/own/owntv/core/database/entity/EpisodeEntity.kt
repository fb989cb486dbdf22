/*
 * Room entity for one episode, tied to its series by the indexed seriesId column.
 */
package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One episode of a series (table `episodes`; the views `series_episodes` and `episode_snapshot` read it). */
@Entity(
    tableName = "episodes",
    indices = [Index("seriesId")],
)
/**
 * No foreign key is declared, so an episode outlives its series until deleteEpisodesOf or
 * deleteOrphanEpisodes removes it. An id of 0 lets SQLite assign one on insert.
 */
data class EpisodeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val seriesId: Long,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String? = null,
    val streamUrl: String,
    val containerExt: String? = null,
    val remoteId: String? = null,
    val durationSecs: Int? = null,
    val plot: String? = null,
    val posterUrl: String? = null,
    val airDate: String? = null,
    val httpHeaders: String? = null,
    val drmConfig: String? = null,
    val manifestType: String? = null,
)
