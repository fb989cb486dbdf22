/*
 * Queries the movie table for counts, snapshots, search and paged lists, and writes movies during
 * a sync and during a separate title-indexing pass. Reads are scoped by source ids and, for
 * favorites, history, folders and custom categories, also by a profile, through joins to
 * favorites, watch_history, content_order and custom_category_members. A sync reads remote ids and
 * content hashes, then inserts, updates, deletes or reorders rows. Indexing reads rows with an
 * empty canonicalTitle and fills their parsed fields through setIndex, and byTitleSignature then
 * finds the rows that share a signature.
 */
package tv.own.owntv.core.database.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.ContentHashProjection
import tv.own.owntv.core.database.entity.MovieEntity

/**
 * Movies. "Manual" snapshots put the items a profile ordered in a context (content_order) first, by their
 * position, then the rest in provider order.
 */
@Dao
interface MovieDao {
    @Query("SELECT * FROM movies WHERE id = :id")
    suspend fun getById(id: Long): MovieEntity?

    @Query("SELECT COUNT(*) FROM movies WHERE sourceId IN (:sourceIds)")
    fun countAll(sourceIds: List<Long>): Flow<Int>

    /**
     * Movies without a category are not counted, and a category with no movies in sourceIds yields
     * no row.
     */
    @Query("SELECT categoryId, COUNT(*) AS itemCount FROM movies WHERE sourceId IN (:sourceIds) AND categoryId IS NOT NULL GROUP BY categoryId")
    fun observeCountsByCategory(sourceIds: List<Long>): Flow<List<CategoryItemCount>>

    /**
     * Returns a one-shot count per category for a single source.
     */
    @Query("SELECT categoryId, COUNT(*) AS itemCount FROM movies WHERE sourceId = :sourceId AND categoryId IS NOT NULL GROUP BY categoryId")
    suspend fun countsByCategoryOnce(sourceId: Long): List<CategoryItemCount>

    /**
     * The join drops favorites whose movie is gone or outside sourceIds.
     */
    @Query(
        "SELECT COUNT(*) FROM favorites f JOIN movies m ON m.id = f.itemId " +
            "WHERE f.profileId = :profileId AND f.type = 'MOVIE' AND m.sourceId IN (:sourceIds)",
    )
    fun countFavorites(profileId: Long, sourceIds: List<Long>): Flow<Int>

    @Query(
        "SELECT COUNT(*) FROM watch_history h JOIN movies m ON m.id = h.contentId " +
            "WHERE h.profileId = :profileId AND h.mediaType = 'MOVIE' AND m.sourceId IN (:sourceIds)",
    )
    fun countHistory(profileId: Long, sourceIds: List<Long>): Flow<Int>

    /**
     * Positioned movies come first by position (o.position IS NULL is 0 for them), then the rest
     * by sortOrder. Example: positions 1 and 0 plus unordered sortOrders 7 and 3 give 0, 1, 3, 7.
     */
    @Query(
        "SELECT m.* FROM movies m LEFT JOIN content_order o ON o.profile_id = :profileId " +
            "AND o.media_type = 'MOVIE' AND o.context_key = :contextKey AND o.item_id = m.id " +
            "WHERE m.categoryId = :categoryId ORDER BY o.position IS NULL, o.position, m.sortOrder LIMIT :limit",
    )
    suspend fun snapshotByCategoryManual(categoryId: Long, profileId: Long, contextKey: String, limit: Int): List<MovieEntity>

    @Query(
        "SELECT m.* FROM favorites f JOIN movies m ON m.id = f.itemId LEFT JOIN content_order o " +
            "ON o.profile_id = :profileId AND o.media_type = 'MOVIE' AND o.context_key = :sortOverrideKey AND o.item_id = m.id " +
            "WHERE f.profileId = :profileId AND f.type = 'MOVIE' AND m.sourceId IN (:sourceIds) " +
            "ORDER BY o.position IS NULL, o.position, f.addedAt DESC LIMIT :limit",
    )
    /**
     * Unpositioned favorites follow, newest favorite first.
     */
    suspend fun snapshotFavoritesManual(profileId: Long, sortOverrideKey: String, sourceIds: List<Long>, limit: Int): List<MovieEntity>

    /** Names containing [query] (all when empty), newest first. */
    @Query(
        "SELECT * FROM movies WHERE sourceId IN (:sourceIds) AND name LIKE '%' || :query || '%' " +
            "ORDER BY addedAt IS NULL, addedAt DESC, id DESC LIMIT :limit",
    )
    /**
     * Example: addedAt values 300, null and 500 with ids 1, 2 and 3 give 3, 1, 2, since addedAt IS
     * NULL puts dated rows first; id DESC breaks ties.
     */
    suspend fun searchList(query: String, sourceIds: List<Long>, limit: Int): List<MovieEntity>

    // ---- paging (the movies section) ----
    // [query] is matched inside names (all when empty); [alpha] sorts by name, else provider order.

    @Query(
        "SELECT * FROM movies WHERE sourceId IN (:sourceIds) AND name LIKE '%' || :query || '%' " +
            "ORDER BY CASE WHEN :alpha THEN name END COLLATE NOCASE, sourceId, sortOrder, id",
    )
    /**
     * Without alpha the CASE is NULL for all rows, and the order falls through to source,
     * sortOrder and id. SQLite's LIKE ignores ASCII case.
     */
    fun pagingAll(sourceIds: List<Long>, query: String, alpha: Boolean): PagingSource<Int, MovieEntity>

    /** A folder: the items the profile ordered in [contextKey] first, then the rest. */
    @Query(
        "SELECT m.* FROM movies m LEFT JOIN content_order o ON o.profile_id = :profileId " +
            "AND o.media_type = 'MOVIE' AND o.context_key = :contextKey AND o.item_id = m.id " +
            "WHERE m.categoryId = :categoryId AND m.name LIKE '%' || :query || '%' " +
            "ORDER BY o.position IS NULL, o.position, CASE WHEN :alpha THEN m.name END COLLATE NOCASE, m.sortOrder, m.id",
    )
    /**
     * Unlike ChannelDao.pagingCategory, positions come before alpha here, so a name sort only
     * orders the movies without a manual position.
     */
    fun pagingByCategory(categoryId: Long, profileId: Long, contextKey: String, query: String, alpha: Boolean): PagingSource<Int, MovieEntity>

    @Query(
        "SELECT m.* FROM favorites f JOIN movies m ON m.id = f.itemId LEFT JOIN content_order o " +
            "ON o.profile_id = :profileId AND o.media_type = 'MOVIE' AND o.context_key = :sortOverrideKey AND o.item_id = m.id " +
            "WHERE f.profileId = :profileId AND f.type = 'MOVIE' AND m.sourceId IN (:sourceIds) AND m.name LIKE '%' || :query || '%' " +
            "ORDER BY o.position IS NULL, o.position, CASE WHEN :alpha THEN m.name END COLLATE NOCASE, f.addedAt DESC",
    )
    /**
     * Follows the same precedence: positioned favorites first, then by name when alpha is set,
     * otherwise newest favorite first.
     */
    fun pagingFavorites(profileId: Long, sortOverrideKey: String, sourceIds: List<Long>, query: String, alpha: Boolean): PagingSource<Int, MovieEntity>

    /** Last watched first. */
    @Query(
        "SELECT m.* FROM watch_history h JOIN movies m ON m.id = h.contentId " +
            "WHERE h.profileId = :profileId AND h.mediaType = 'MOVIE' AND m.sourceId IN (:sourceIds) " +
            "AND m.name LIKE '%' || :query || '%' ORDER BY h.watchedAt DESC",
    )
    /**
     * Takes no alpha flag, so history is always newest watch first.
     */
    fun pagingHistory(profileId: Long, sourceIds: List<Long>, query: String): PagingSource<Int, MovieEntity>

    /** A custom category's members, in their order. */
    @Query(
        "SELECT v.* FROM custom_category_members c JOIN movies v ON v.id = c.itemId " +
            "WHERE c.profileId = :profileId AND c.contextKey = :contextKey AND c.mediaType = 'MOVIE' " +
            "AND v.sourceId IN (:sourceIds) AND v.name LIKE '%' || :query || '%' ORDER BY c.position",
    )
    /**
     * The join drops members whose movie is gone or outside sourceIds; the rest follow their
     * stored position.
     */
    fun pagingCustom(profileId: Long, contextKey: String, sourceIds: List<Long>, query: String): PagingSource<Int, MovieEntity>

    // ---- sync ----
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<MovieEntity>)

    @Update
    suspend fun updateAll(items: List<MovieEntity>)

    @Query("SELECT remoteId FROM movies WHERE sourceId = :sourceId AND remoteId IS NOT NULL")
    suspend fun remoteIdsForSource(sourceId: Long): List<String>

    /**
     * Equality on categoryId never matches a movie with no category.
     */
    @Query("SELECT remoteId FROM movies WHERE sourceId = :sourceId AND categoryId = :categoryId AND remoteId IS NOT NULL")
    suspend fun remoteIdsForCategory(sourceId: Long, categoryId: Long): List<String>

    @Query("SELECT remoteId FROM movies WHERE sourceId = :sourceId AND categoryId IN (:categoryIds) AND remoteId IS NOT NULL")
    suspend fun remoteIdsInCategories(sourceId: Long, categoryIds: List<Long>): List<String>

    /**
     * Scoped to one source, so equal remote ids in other sources stay.
     */
    @Query("DELETE FROM movies WHERE sourceId = :sourceId AND remoteId IN (:remoteIds)")
    suspend fun deleteByRemoteIds(sourceId: Long, remoteIds: List<String>)

    /**
     * Returns only rows with a remoteId, each pairing the row id with its stored hash.
     */
    @Query("SELECT id, remoteId, contentHash FROM movies WHERE sourceId = :sourceId AND remoteId IS NOT NULL")
    suspend fun contentHashesForSource(sourceId: Long): List<ContentHashProjection>

    @Query("UPDATE movies SET sortOrder = :sortOrder WHERE id = :id")
    suspend fun setSortOrder(id: Long, sortOrder: Int)

    /** Index i of [ids] gets index i of [sortOrders]. */
    @Transaction
    suspend fun applyPositionMoves(ids: List<Long>, sortOrders: List<Int>) {
        // sortOrders needs at least ids.size values or the index lookup throws. The @Transaction
        // makes all updates commit together.
        ids.forEachIndexed { i, id -> setSortOrder(id, sortOrders[i]) }
    }

    /**
     * BETWEEN is inclusive: from 3, to 5, delta -1 moves 3, 4 and 5 to 2, 3 and 4.
     */
    @Query("UPDATE movies SET sortOrder = sortOrder + :delta WHERE sourceId = :sourceId AND sortOrder BETWEEN :from AND :to")
    suspend fun shiftSortOrders(sourceId: Long, from: Int, to: Int, delta: Int)

    /** Shifts the sort orders in each range [from[i], to[i]] of a source by delta[i]. */
    @Transaction
    suspend fun applyPositionRanges(sourceId: Long, from: List<Int>, to: List<Int>, delta: List<Int>) {
        // Ranges apply in list order, so a row moved into a later range is shifted again.
        from.indices.forEach { i -> shiftSortOrders(sourceId, from[i], to[i], delta[i]) }
    }

    @Query("SELECT COUNT(*) FROM movies WHERE sourceId = :sourceId")
    suspend fun countForSourceOnce(sourceId: Long): Int

    /**
     * Keyed by category alone, so it spans every source.
     */
    @Query("DELETE FROM movies WHERE categoryId = :categoryId")
    suspend fun deleteForCategory(categoryId: Long)

    /** Rows the content index has not read yet: a new or rewritten row has an empty canonical title. */
    /** The titles whose signature (see ProviderCatalogMetadataParser) is [signature]: every version of one title. */
    @Query("SELECT * FROM movies WHERE titleSignature = :signature ORDER BY sortOrder, id")
    suspend fun byTitleSignature(signature: String): List<MovieEntity>

    /**
     * Once setIndex stores a non-empty canonicalTitle, the row no longer matches here.
     */
    @Query("SELECT * FROM movies WHERE sourceId = :sourceId AND canonicalTitle = ''")
    suspend fun unindexedForSource(sourceId: Long): List<MovieEntity>

    @Query(
        "UPDATE movies SET canonicalTitle = :canonicalTitle, titleSignature = :titleSignature, parsedYear = :parsedYear, " +
            "providerLanguage = :providerLanguage, qualityRank = :qualityRank, advertisedCapabilities = :advertisedCapabilities WHERE id = :id",
    )
    /**
     * Overwrites all six index columns, so passing null for parsedYear, providerLanguage or
     * advertisedCapabilities clears an earlier value.
     */
    suspend fun setIndex(
        id: Long,
        canonicalTitle: String,
        titleSignature: String,
        parsedYear: Int?,
        providerLanguage: String?,
        qualityRank: Int,
        advertisedCapabilities: String?,
    )
}
