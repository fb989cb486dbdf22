/*
 * Room row storing one channel from an EPG source, with optional display name, icon URL and
 * normName/normId values.
 */
package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Unique index keeps each epgChannelId once per source, while different sources may reuse the same
 * id.
 */
@Entity(
    tableName = "epg_channels",
    indices = [Index(value = ["sourceId", "epgChannelId"], unique = true)],
)
data class EpgChannelEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceId: Long,
    val epgChannelId: String,
    val displayName: String? = null,
    val iconUrl: String? = null,
    val normName: String? = null,
    val normId: String? = null,
)
