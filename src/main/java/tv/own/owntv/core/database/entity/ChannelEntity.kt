/*
 * Room entity for one live channel of a source. It holds stream, guide, catchup and playback
 * columns, and channels_fts indexes its name.
 */
package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import tv.own.owntv.core.model.MediaType

/** One live channel of a source. [type] and [inCurrentSync] are the columns the favourites purge reads. */
@Entity(
    tableName = "channels",
    indices = [Index("sourceId", "remoteId"), Index("categoryId"), Index("epgChannelId")],
)
/**
 * An id of 0 lets SQLite assign one on insert. The indices serve lookups by provider id within a
 * source, by folder and by guide channel id. type defaults to LIVE and inCurrentSync to true.
 */
data class ChannelEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceId: Long,
    val categoryId: Long? = null,
    val name: String,
    val logoUrl: String? = null,
    val streamUrl: String,
    val epgChannelId: String? = null,
    val number: Int? = null,
    val remoteId: String? = null,
    val sortOrder: Int = 0,
    val catchup: Boolean = false,
    val catchupDays: Int = 0,
    val catchupSource: String? = null,
    val catchupType: String? = null,
    val httpHeaders: String? = null,
    val drmConfig: String? = null,
    val manifestType: String? = null,
    val directSource: String? = null,
    val contentHash: Int = 0,
    val catchupCorrectionMin: Int = 0,
    val type: MediaType = MediaType.LIVE,
    val inCurrentSync: Boolean = true,
)
