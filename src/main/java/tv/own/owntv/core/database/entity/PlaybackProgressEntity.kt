package tv.own.owntv.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import tv.own.owntv.core.model.MediaType

/** A resume point of one movie or episode for one profile. */
@Entity(tableName = "playback_progress", primaryKeys = ["profileId", "mediaType", "contentId"])
data class PlaybackProgressEntity(
    val profileId: Long,
    val mediaType: MediaType,
    @ColumnInfo(name = "contentId") val itemId: Long,
    val seriesId: Long? = null,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long = System.currentTimeMillis(),
    val completed: Boolean = false,
    val viewedAtMs: Long? = null,
)
