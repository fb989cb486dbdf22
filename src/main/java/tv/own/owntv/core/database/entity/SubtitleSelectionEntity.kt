package tv.own.owntv.core.database.entity

import androidx.room.Entity

/** The subtitle chosen for one content of a profile. */
@Entity(tableName = "playback_subtitle_prefs", primaryKeys = ["profileId", "contentKey"])
data class SubtitleSelectionEntity(
    val profileId: Long,
    val contentKey: String,
    val selectedSubtitleKey: String? = null,
    val subtitleDelayMs: Int = 0,
    val isSubtitleDisabled: Boolean = false,
    val subtitleLinkId: Long? = null,
)
