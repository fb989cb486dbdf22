package tv.own.owntv.core.database.entity

import androidx.room.Entity

/** The timing offset a profile set for one subtitle of one content. */
@Entity(tableName = "subtitle_timing_offsets", primaryKeys = ["profileId", "contentKey", "subtitleKey"])
data class SubtitleTimingEntity(
    val profileId: Long,
    val contentKey: String,
    val subtitleKey: String,
    val offsetMs: Int,
)
