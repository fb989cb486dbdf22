package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import tv.own.owntv.core.model.MediaType

/** The kind of a history entry. */
typealias WatchHistoryContentType = MediaType

/** The last time a profile watched an item. Readers call the item [itemId] and its kind [contentType]. */
@Entity(
    tableName = "watch_history",
    primaryKeys = ["profileId", "mediaType", "contentId"],
    indices = [Index("profileId", "watchedAt")],
)
data class WatchHistoryEntity(
    val profileId: Long,
    val mediaType: MediaType,
    val contentId: Long,
    val watchedAt: Long = System.currentTimeMillis(),
) {
    val itemId: Long get() = contentId
    val contentType: WatchHistoryContentType get() = mediaType
}
