/*
 * Room access to the favorites table, where each row ties a profile, a media type and an item id
 * to an addedAt time and a sourceId. Queries returning Flow are observed by Room and emit again
 * whenever the favorites table is written, so inserts and deletes reach any open observer. Orphan
 * cleanup keeps a favorite only while vod_items, series_episodes or channels holds a row with the
 * same id and type that is flagged inCurrentSync = 1.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.model.MediaType

@Dao
interface FavoriteDao {

    /**
     * Newest first: with addedAt 300, 100 and 200 for items 7, 8 and 9, the list emitted is [7, 9,
     * 8].
     */
    @Query("SELECT itemId FROM favorites WHERE profileId = :profileId AND type = :type ORDER BY addedAt DESC")
    fun observeFavoriteIds(profileId: Long, type: MediaType): Flow<List<Long>>

    /**
     * EXISTS gives 0 or 1, which Room maps to false or true.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE profileId = :profileId AND type = :type AND itemId = :itemId)")
    fun isFavorite(profileId: Long, type: MediaType, itemId: Long): Flow<Boolean>

    /**
     * A row that clashes with an existing key is skipped without error, so the stored row and its
     * original addedAt stay unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun add(favorite: FavoriteEntity)

    /**
     * Deletes every type of favorite for the profile.
     */
    @Query("DELETE FROM favorites WHERE profileId = :profileId")
    suspend fun clearProfile(profileId: Long)

    @Query("DELETE FROM favorites WHERE profileId = :profileId AND type = :type AND itemId = :itemId")
    suspend fun remove(profileId: Long, type: MediaType, itemId: Long)

    /** One-shot check whether a single item is a favorite of the profile. */
    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE profileId = :profileId AND type = :type AND itemId = :itemId)")
    suspend fun exists(profileId: Long, type: MediaType, itemId: Long): Boolean

    /**
     * Returns null when the item is not a favorite of that profile and type.
     */
    @Query("SELECT addedAt FROM favorites WHERE profileId = :profileId AND type = :type AND itemId = :itemId")
    suspend fun addedAt(profileId: Long, type: MediaType, itemId: Long): Long?

    @Query("DELETE FROM favorites WHERE profileId = :profileId AND type = :type AND itemId = :itemId AND addedAt <= :at")
    suspend fun removeIfOlderThan(profileId: Long, type: MediaType, itemId: Long, at: Long): Int

    /**
     * Emits again whenever the favorites table changes.
     */
    @Query("SELECT COUNT(*) FROM favorites WHERE profileId = :profileId AND type = :type")
    fun count(profileId: Long, type: MediaType): Flow<Int>

    /**
     * Deletes a single favorite row whose backing content is missing
     * OR a snapshot-only orphan (`inCurrentSync = false`).
     */
    @Query(
        "DELETE FROM favorites " +
            "WHERE profileId = :profileId AND type = :type AND itemId = :itemId " +
            "AND NOT EXISTS (" +
                "SELECT 1 FROM vod_items " +
                "WHERE id = favorites.itemId AND type = favorites.type " +
                "AND inCurrentSync = 1" +
            ") " +
            "AND NOT EXISTS (" +
                "SELECT 1 FROM series_episodes " +
                "WHERE id = favorites.itemId AND type = favorites.type " +
                "AND inCurrentSync = 1" +
            ") " +
            "AND NOT EXISTS (" +
                "SELECT 1 FROM channels " +
                "WHERE id = favorites.itemId AND type = favorites.type " +
                "AND inCurrentSync = 1" +
            ")",
    )
    /**
     * Acts on one row only, and does nothing if any one of the three tables has a current match. A
     * channel row with inCurrentSync = 0 and no other match counts as missing, so the favorite is
     * deleted.
     */
    suspend fun purgeSnapshotOrphan(profileId: Long, type: MediaType, itemId: Long)

    /** One-shot read of every favorite across every profile. */
    @Query("SELECT * FROM favorites")
    suspend fun getAllOnce(): List<FavoriteEntity>

    /** Same row shape as [getAllOnce] but scoped to one source. */
    @Query("SELECT * FROM favorites WHERE sourceId = :sourceId")
    suspend fun exportRowsForSource(sourceId: Long): List<UserDataExportRow>

    /**
     * Uses the same three-table rule as purgeSnapshotOrphan, applied to every profile, type and
     * source at once.
     */
    @Query(
        "DELETE FROM favorites " +
            "WHERE NOT EXISTS (" +
                "SELECT 1 FROM vod_items " +
                "WHERE id = favorites.itemId AND type = favorites.type " +
                "AND inCurrentSync = 1" +
            ") " +
            "AND NOT EXISTS (" +
                "SELECT 1 FROM series_episodes " +
                "WHERE id = favorites.itemId AND type = favorites.type " +
                "AND inCurrentSync = 1" +
            ") " +
            "AND NOT EXISTS (" +
                "SELECT 1 FROM channels " +
                "WHERE id = favorites.itemId AND type = favorites.type " +
                "AND inCurrentSync = 1" +
            ")",
    )
    suspend fun purgeOrphans()
}
