/*
 * Caches fetched metadata per key and the stored title match per key, in two tables that are read,
 * written and deleted separately.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.MetadataMatchEntity

/** The metadata cache and the title matches it is keyed by. */
@Dao
interface MetadataDao {
    /**
     * Emits null while no entry exists for the key, then the entry once it is written.
     */
    @Query("SELECT * FROM metadata_cache WHERE `key` = :key")
    fun observeCache(key: String): Flow<MetadataCacheEntity?>

    /**
     * Keys with no cached entry are simply missing from the result.
     */
    @Query("SELECT * FROM metadata_cache WHERE `key` IN (:keys)")
    suspend fun caches(keys: List<String>): List<MetadataCacheEntity>

    @Upsert
    suspend fun upsertCaches(entries: List<MetadataCacheEntity>)

    @Query("SELECT * FROM metadata_match WHERE `key` = :key")
    suspend fun match(key: String): MetadataMatchEntity?

    @Upsert
    suspend fun upsertMatch(match: MetadataMatchEntity)

    @Query("DELETE FROM metadata_cache WHERE `key` = :key")
    suspend fun deleteCache(key: String)

    @Query("DELETE FROM metadata_match WHERE `key` = :key")
    suspend fun deleteMatch(key: String)

    /**
     * Empties metadata_cache only; metadata_match rows stay.
     */
    @Query("DELETE FROM metadata_cache")
    suspend fun clearCache()
}
