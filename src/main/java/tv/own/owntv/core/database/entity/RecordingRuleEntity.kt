package tv.own.owntv.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A standing "Series Record": keep recording future airings of a programme
 * on a channel.
 */
@Entity(
    tableName = "recording_rules",
    indices = [Index("profileId"), Index("sourceId")],
)
/**
 * id 0 lets Room assign the key on insert. createdAt is taken when the object is built, not when
 * it is saved.
 */
data class RecordingRuleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val profileId: Long,
    val sourceId: Long,
    val channelId: Long,
    val channelName: String,
    val epgChannelId: String? = null,
    val title: String,
    /** Normalised key of [title]. */
    @ColumnInfo(name = "normalizedTitle") val titleKey: String,
    val enabled: Boolean = true,
    @ColumnInfo(name = "createdAtMs") val createdAt: Long = System.currentTimeMillis(),
)
