/*
 * Room DAO for each profile's optional sort choice for a series. observe emits null until upsert
 * writes a row, and it emits null again after purgeSnapshotOrphan deletes that row.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.SeriesSortOrderEntity

@Dao
interface SeriesSortOrderDao {
    /** Null when the profile keeps the default order for this series. */
    @Query("SELECT * FROM series_sort_order WHERE profileId = :profileId AND seriesId = :seriesId")
    fun observe(profileId: Long, seriesId: Long): Flow<SeriesSortOrderEntity?>

    /**
     * REPLACE deletes any row that clashes on a unique key, then inserts the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: SeriesSortOrderEntity)

    @Query("SELECT * FROM series_sort_order")
    suspend fun getAllOnce(): List<SeriesSortOrderEntity>

    @Query("DELETE FROM series_sort_order WHERE profileId = :profileId AND seriesId = :seriesId")
    suspend fun purgeSnapshotOrphan(profileId: Long, seriesId: Long)
}
