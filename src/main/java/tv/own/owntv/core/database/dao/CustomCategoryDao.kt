/*
 * Keeps each profile's hand-picked members of custom categories, keyed by context key, media type
 * and item id, each with a position. Reads join the member rows to channels, movies or series to
 * count, list or snapshot the members still present in the given sources. The write methods add,
 * reposition or remove members, or drop them when their items are gone.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.CustomCategoryMemberEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.model.MediaType

/** The members of a profile's custom categories; a custom category's context key is its id. */
@Dao
interface CustomCategoryDao {
    /** Members per custom category whose item still exists in one of [sourceIds]. */
    @Query(
        "SELECT m.contextKey AS contextKey, COUNT(*) AS count FROM custom_category_members m " +
            "WHERE m.profileId = :profileId AND m.mediaType = :type AND m.contextKey IN (:contextKeys) AND (" +
            "EXISTS (SELECT 1 FROM channels c WHERE m.mediaType = 'CHANNEL' AND c.id = m.itemId AND c.sourceId IN (:sourceIds)) " +
            "OR EXISTS (SELECT 1 FROM movies v WHERE m.mediaType = 'MOVIE' AND v.id = m.itemId AND v.sourceId IN (:sourceIds)) " +
            "OR EXISTS (SELECT 1 FROM series s WHERE m.mediaType = 'SERIES' AND s.id = m.itemId AND s.sourceId IN (:sourceIds))) " +
            "GROUP BY m.contextKey",
    )
    /**
     * Only the EXISTS branch for the member's own media type can be true, so each member is
     * checked against one table. A context with no live member yields no row, so a missing key
     * means zero.
     */
    fun observeCountsByContexts(
        profileId: Long,
        type: MediaType,
        contextKeys: List<String>,
        sourceIds: List<Long>,
    ): Flow<List<CustomCategoryCount>>

    /** The members of a context as `<mediaType>:<itemId>` keys, in their order. */
    @Query(
        "SELECT mediaType || ':' || itemId FROM custom_category_members " +
            "WHERE profileId = :profileId AND contextKey = :contextKey ORDER BY position",
    )
    /**
     * Media types appear by name, e.g. CHANNEL:17. No join is made, so members whose item is gone
     * are included too.
     */
    suspend fun stableItemKeys(profileId: Long, contextKey: String): List<String>

    @Query(
        "SELECT c.* FROM custom_category_members m JOIN channels c ON c.id = m.itemId " +
            "WHERE m.profileId = :profileId AND m.contextKey = :contextKey AND m.mediaType = 'CHANNEL' " +
            "AND c.sourceId IN (:sourceIds) ORDER BY m.position LIMIT :limit",
    )
    /**
     * The inner join drops members whose channel is gone or outside sourceIds, so fewer than limit
     * rows may return even when the context holds more.
     */
    suspend fun snapshotChannels(profileId: Long, contextKey: String, sourceIds: List<Long>, limit: Int): List<ChannelEntity>

    @Query(
        "SELECT v.* FROM custom_category_members m JOIN movies v ON v.id = m.itemId " +
            "WHERE m.profileId = :profileId AND m.contextKey = :contextKey AND m.mediaType = 'MOVIE' " +
            "AND v.sourceId IN (:sourceIds) ORDER BY m.position LIMIT :limit",
    )
    /**
     * This is the movie counterpart of snapshotChannels and drops missing items the same way.
     */
    suspend fun snapshotMovies(profileId: Long, contextKey: String, sourceIds: List<Long>, limit: Int): List<MovieEntity>

    @Query(
        "SELECT s.* FROM custom_category_members m JOIN series s ON s.id = m.itemId " +
            "WHERE m.profileId = :profileId AND m.contextKey = :contextKey AND m.mediaType = 'SERIES' " +
            "AND s.sourceId IN (:sourceIds) ORDER BY m.position LIMIT :limit",
    )
    suspend fun snapshotSeries(profileId: Long, contextKey: String, sourceIds: List<Long>, limit: Int): List<SeriesEntity>

    /**
     * Returns every profile's members, unfiltered.
     */
    @Query("SELECT * FROM custom_category_members")
    suspend fun getAllOnce(): List<CustomCategoryMemberEntity>

    /** Drops the profile's members of [type] whose item is not one of [itemIds]. */
    @Query(
        "DELETE FROM custom_category_members WHERE profileId = :profileId AND mediaType = :type " +
            "AND itemId NOT IN (:itemIds)",
    )
    /**
     * Spans all of the profile's contexts, not one custom category.
     */
    suspend fun purgeSnapshotOrphans(profileId: Long, type: MediaType, itemIds: List<Long>)

    /** Adds members, or moves existing ones to their new position. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMembers(rows: List<CustomCategoryMemberEntity>)

    @Query(
        "DELETE FROM custom_category_members WHERE profileId = :profileId AND contextKey = :contextKey " +
            "AND mediaType = :type AND itemId IN (:itemIds)",
    )
    /**
     * Removes members from this context only; the same item in another context stays.
     */
    suspend fun removeMembers(profileId: Long, contextKey: String, type: MediaType, itemIds: List<Long>)

    /**
     * Clears the members of every media type in the context at once.
     */
    @Query("DELETE FROM custom_category_members WHERE profileId = :profileId AND contextKey = :contextKey")
    suspend fun deleteContext(profileId: Long, contextKey: String)
}
