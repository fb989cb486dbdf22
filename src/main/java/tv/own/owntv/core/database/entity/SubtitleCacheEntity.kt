package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A subtitle file kept on the device. */
@Entity(tableName = "subtitle_cache", indices = [Index("openSubtitlesFileId")])
data class SubtitleCacheEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val openSubtitlesFileId: Long? = null,
    val localFile: String,
    val lastUsedEpochMs: Long = System.currentTimeMillis(),
)
