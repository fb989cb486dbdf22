package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Query

/** The metadata cache and the title matches it is keyed by. */
@Dao
interface MetadataDao {
    @Query("DELETE FROM metadata_cache WHERE `key` = :key")
    suspend fun deleteCache(key: String)

    @Query("DELETE FROM metadata_match WHERE `key` = :key")
    suspend fun deleteMatch(key: String)
}
