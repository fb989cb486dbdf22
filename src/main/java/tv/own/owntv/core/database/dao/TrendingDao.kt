/*
 * Room DAO for the published trending list, read ordered by trendingRank and then position.
 * replaceAll swaps the whole list in a single transaction.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.TrendingItemEntity

/** The published trending list. */
@Dao
interface TrendingDao {
    @Query("SELECT * FROM trending_items ORDER BY trendingRank, position")
    fun observeAll(): Flow<List<TrendingItemEntity>>

    @Query("SELECT * FROM trending_items ORDER BY trendingRank, position")
    suspend fun all(): List<TrendingItemEntity>

    @Query("DELETE FROM trending_items")
    suspend fun clear()

    @Insert
    suspend fun insertAll(items: List<TrendingItemEntity>)

    /** Puts [items] in place of the whole list at once. */
    @Transaction
    suspend fun replaceAll(items: List<TrendingItemEntity>) {
        // The clear and the insert run in one transaction, so observers of observeAll see the old
        // list or the new list, not the empty table in between.
        clear()
        insertAll(items)
    }
}
