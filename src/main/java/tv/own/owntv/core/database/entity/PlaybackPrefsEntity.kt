package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index

/** Per-content playback preferences of a profile; a null field is no preference. */
@Entity(tableName = "playback_prefs", primaryKeys = ["profileId", "contentKey"], indices = [Index("sourceId")])
data class PlaybackPrefsEntity(
    val profileId: Long,
    val contentKey: String,
    /** -1 until known; see PlaybackPrefsDao.fillSourceIds. */
    val sourceId: Long = -1,
    val zoomMode: String? = null,
    val volumeBoost: Int? = null,
    val audioLang: String? = null,
    val subtitleLang: String? = null,
    /** Legacy per-content audio delay, only read to migrate it. */
    val audioDelay: Int? = null,
    val updatedAt: Long = System.currentTimeMillis(),
)
