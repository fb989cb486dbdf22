package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Query

/** A catalogue item as another install of the app knows it: its source and its provider id. */
data class ItemKey(val sourceId: Long, val remoteId: String?)

/**
 * Translates catalogue item ids to provider keys and back, so that favourites, history and resume
 * points carried by a backup or a local sync land on the same items of another install.
 */
@Dao
interface UserDataKeyDao {
    @Query("SELECT sourceId, remoteId FROM channels WHERE id = :id")
    suspend fun channelKey(id: Long): ItemKey?

    @Query("SELECT sourceId, remoteId FROM movies WHERE id = :id")
    suspend fun movieKey(id: Long): ItemKey?

    @Query("SELECT sourceId, remoteId FROM series WHERE id = :id")
    suspend fun seriesKey(id: Long): ItemKey?

    @Query("SELECT s.sourceId AS sourceId, e.remoteId AS remoteId FROM episodes e JOIN series s ON e.seriesId = s.id WHERE e.id = :id")
    suspend fun episodeKey(id: Long): ItemKey?

    @Query("SELECT id FROM channels WHERE sourceId = :sourceId AND remoteId = :remoteId LIMIT 1")
    suspend fun channelId(sourceId: Long, remoteId: String): Long?

    @Query("SELECT id FROM movies WHERE sourceId = :sourceId AND remoteId = :remoteId LIMIT 1")
    suspend fun movieId(sourceId: Long, remoteId: String): Long?

    @Query("SELECT id FROM series WHERE sourceId = :sourceId AND remoteId = :remoteId LIMIT 1")
    suspend fun seriesId(sourceId: Long, remoteId: String): Long?

    @Query("SELECT e.id FROM episodes e JOIN series s ON e.seriesId = s.id WHERE s.sourceId = :sourceId AND e.remoteId = :remoteId LIMIT 1")
    suspend fun episodeId(sourceId: Long, remoteId: String): Long?
}
