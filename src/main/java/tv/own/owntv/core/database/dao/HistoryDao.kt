package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.model.MediaType

@Dao
interface HistoryDao {
    /** Watching an item again moves it to the top: the row is replaced with the new time. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun record(entry: WatchHistoryEntity)

    @Query("DELETE FROM watch_history WHERE profileId = :profileId")
    suspend fun clearProfile(profileId: Long)

    @Query("SELECT * FROM watch_history WHERE profileId = :profileId AND mediaType = :type ORDER BY watchedAt DESC")
    suspend fun getForProfileType(profileId: Long, type: MediaType): List<WatchHistoryEntity>

    @Query("SELECT * FROM watch_history WHERE profileId = :profileId ORDER BY watchedAt DESC LIMIT 1")
    fun observeMostRecent(profileId: Long): Flow<WatchHistoryEntity?>

    @Query("SELECT * FROM watch_history WHERE profileId = :profileId AND mediaType = :type ORDER BY watchedAt DESC LIMIT 1")
    fun observeMostRecentOfType(profileId: Long, type: MediaType): Flow<WatchHistoryEntity?>

    @Query("DELETE FROM watch_history WHERE profileId = :profileId AND mediaType = :type AND contentId = :itemId")
    suspend fun purgeSnapshotOrphan(profileId: Long, type: MediaType, itemId: Long)

    /** Deletes only when the item was last watched at or before [at]; returns the rows deleted. */
    @Query("DELETE FROM watch_history WHERE profileId = :profileId AND mediaType = :type AND contentId = :itemId AND watchedAt <= :at")
    suspend fun removeIfOlderThan(profileId: Long, type: MediaType, itemId: Long, at: Long): Int
}
