/*
 * Serves the live channel table: counts, list snapshots, paged lists, search and tuning by number,
 * plus the writes of a sync. Reads are scoped by source ids and, for favorites, history, folders
 * and custom categories, also by a profile, joining favorites, watch_history, content_order or
 * custom_category_members to pick and order rows. Flow results emit again when their tables
 * change, and suspend ones read once. A sync reads a source's remote ids and content hashes, then
 * inserts, updates, deletes or reorders rows, and the position helpers group many single-row
 * updates into one transaction.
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
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.ContentHashProjection

/**
 * Live channels. "Manual" snapshots put the items a profile ordered in a context ([content_order]) first, by
 * their position, then the rest in provider order.
 */
@Dao
interface ChannelDao {
    @Query("SELECT * FROM channels WHERE id = :id")
    suspend fun getById(id: Long): ChannelEntity?

    @Query("SELECT COUNT(*) FROM channels WHERE sourceId IN (:sourceIds)")
    fun countAll(sourceIds: List<Long>): Flow<Int>

    @Query("SELECT COUNT(*) FROM channels WHERE sourceId = :sourceId")
    suspend fun countForSourceOnce(sourceId: Long): Int

    /**
     * Returns any one remote id of the source, with no ordering, or null when none of its channels
     * has one.
     */
    @Query("SELECT remoteId FROM channels WHERE sourceId = :sourceId AND remoteId IS NOT NULL LIMIT 1")
    suspend fun anyRemoteId(sourceId: Long): String?

    @Query("SELECT categoryId, COUNT(*) AS itemCount FROM channels WHERE sourceId IN (:sourceIds) AND categoryId IS NOT NULL GROUP BY categoryId")
    fun observeCountsByCategory(sourceIds: List<Long>): Flow<List<CategoryItemCount>>

    @Query("SELECT COUNT(*) FROM channels WHERE sourceId IN (:sourceIds) AND catchup = 1")
    fun observeCatchupCount(sourceIds: List<Long>): Flow<Int>

    @Query("SELECT COUNT(*) FROM channels WHERE sourceId IN (:sourceIds) AND catchup = 1")
    suspend fun countCatchup(sourceIds: List<Long>): Int

    /**
     * This is an inner join, so a favorite whose channel row is gone, or lies outside sourceIds,
     * is not counted.
     */
    @Query(
        "SELECT COUNT(*) FROM favorites f JOIN channels c ON c.id = f.itemId " +
            "WHERE f.profileId = :profileId AND f.type = 'CHANNEL' AND c.sourceId IN (:sourceIds)",
    )
    fun countFavorites(profileId: Long, sourceIds: List<Long>): Flow<Int>

    @Query(
        "SELECT COUNT(*) FROM watch_history h JOIN channels c ON c.id = h.contentId " +
            "WHERE h.profileId = :profileId AND h.mediaType = 'CHANNEL' AND c.sourceId IN (:sourceIds)",
    )
    fun countHistory(profileId: Long, sourceIds: List<Long>): Flow<Int>

    @Query("SELECT * FROM channels WHERE sourceId IN (:sourceIds) ORDER BY sourceId, sortOrder LIMIT :limit")
    suspend fun snapshotAll(sourceIds: List<Long>, limit: Int): List<ChannelEntity>

    @Query("SELECT * FROM channels WHERE sourceId IN (:sourceIds) AND catchup = 1 ORDER BY sourceId, sortOrder LIMIT :limit")
    suspend fun snapshotCatchup(sourceIds: List<Long>, limit: Int): List<ChannelEntity>

    /**
     * The LEFT JOIN keeps channels with no content_order row for this profile and contextKey, and
     * o.position IS NULL sorts ordered rows (0) before unordered ones (1). Example: positions 2
     * and 0 plus unordered sortOrders 5 and 1 give position 0, position 2, sortOrder 1, sortOrder
     * 5.
     */
    @Query(
        "SELECT c.* FROM channels c LEFT JOIN content_order o ON o.profile_id = :profileId " +
            "AND o.media_type = 'CHANNEL' AND o.context_key = :contextKey AND o.item_id = c.id " +
            "WHERE c.categoryId = :categoryId ORDER BY o.position IS NULL, o.position, c.sortOrder LIMIT :limit",
    )
    suspend fun snapshotByCategoryManual(categoryId: Long, profileId: Long, contextKey: String, limit: Int): List<ChannelEntity>

    /**
     * Favorites without a manual position come after the ordered ones, newest favorite first by
     * addedAt.
     */
    @Query(
        "SELECT c.* FROM favorites f JOIN channels c ON c.id = f.itemId LEFT JOIN content_order o " +
            "ON o.profile_id = :profileId AND o.media_type = 'CHANNEL' AND o.context_key = :sortOverrideKey AND o.item_id = c.id " +
            "WHERE f.profileId = :profileId AND f.type = 'CHANNEL' AND c.sourceId IN (:sourceIds) " +
            "ORDER BY o.position IS NULL, o.position, f.addedAt DESC LIMIT :limit",
    )
    suspend fun snapshotFavoritesManual(profileId: Long, sortOverrideKey: String, sourceIds: List<Long>, limit: Int): List<ChannelEntity>

    /**
     * Unlike the snapshots, this is not limited to any source ids, so it lists the profile's
     * channel favorites from every source; NOCASE ignores ASCII letter case.
     */
    @Query(
        "SELECT c.* FROM favorites f JOIN channels c ON c.id = f.itemId " +
            "WHERE f.profileId = :profileId AND f.type = 'CHANNEL' ORDER BY c.name COLLATE NOCASE",
    )
    fun favoritesListAlpha(profileId: Long): Flow<List<ChannelEntity>>

    @Query(
        "SELECT c.* FROM watch_history h JOIN channels c ON c.id = h.contentId " +
            "WHERE h.profileId = :profileId AND h.mediaType = 'CHANNEL' ORDER BY h.watchedAt DESC LIMIT :limit",
    )
    fun recentlyWatched(profileId: Long, limit: Int): Flow<List<ChannelEntity>>

    /** The profile's recently watched channels of [sourceIds] (the live source ids of the profile), newest first. */
    @Query(
        "SELECT c.*, h.watchedAt AS watchedAt FROM watch_history h JOIN channels c ON c.id = h.contentId " +
            "WHERE h.profileId = :profileId AND h.mediaType = 'CHANNEL' AND c.sourceId IN (:sourceIds) " +
            "ORDER BY h.watchedAt DESC LIMIT :limit",
    )
    /**
     * h.watchedAt is aliased so that Room fills ChannelWithWatchedAt.watchedAt next to the
     * embedded channel columns.
     */
    fun recentlyWatchedWithTimestampFiltered(profileId: Long, sourceIds: List<Long>, limit: Int): Flow<List<ChannelWithWatchedAt>>

    /** [query] is an FTS match expression (e.g. "sky* sport*"), matched against the channel names. */
    @Query(
        "SELECT c.* FROM channels c JOIN channels_fts ON channels_fts.rowid = c.id " +
            "WHERE channels_fts MATCH :query AND c.sourceId IN (:sourceIds) ORDER BY c.sourceId, c.sortOrder LIMIT :limit",
    )
    /**
     * channels_fts rows share their rowid with channels.id, which is what the join uses. Results
     * come in provider order, not by match rank.
     */
    suspend fun searchListDetailedFts(query: String, sourceIds: List<Long>, limit: Int): List<ChannelSearchResult>

    /** One page of a source's channels after the (sortOrder, id) cursor, in that order. */
    @Query(
        "SELECT * FROM channels WHERE sourceId = :sourceId AND (sortOrder > :sortOrder OR (sortOrder = :sortOrder AND id > :id)) " +
            "ORDER BY sortOrder, id LIMIT :limit"
    )
    /**
     * Keyset paging: pass the last row's sortOrder and id to get the next page. Example: cursor
     * (10, 42) returns rows with sortOrder above 10, or with sortOrder 10 and id above 42. The id
     * tie-break stops rows that share a sortOrder from being skipped or repeated between pages.
     */
    suspend fun channelsAfterSource(sourceId: Long, sortOrder: Int, id: Long, limit: Int): List<ChannelEntity>

    /**
     * Matches epgChannelId exactly, with no trimming or lowercasing, unlike catchupGuideIds.
     */
    @Query("SELECT * FROM channels WHERE sourceId IN (:sourceIds) AND epgChannelId IN (:epgKeys)")
    suspend fun byEpgKeys(sourceIds: List<Long>, epgKeys: List<String>): List<ChannelEntity>

    /**
     * The same keys are tried against both remoteId and name, so a key can select a channel either
     * way. A channel matching both is returned once, and several channels may share one name.
     */
    @Query("SELECT * FROM channels WHERE sourceId IN (:sourceIds) AND (remoteId IN (:keys) OR name IN (:keys))")
    suspend fun byRemoteIdsOrNames(sourceIds: List<Long>, keys: List<String>): List<ChannelEntity>

    // ---- live list pages: [query] filters by name, [alpha] sorts by name instead of provider order ----
    @Query(
        "SELECT * FROM channels WHERE sourceId IN (:sourceIds) AND name LIKE '%' || :query || '%' " +
            "ORDER BY CASE WHEN :alpha THEN name END COLLATE NOCASE, sourceId, sortOrder",
    )
    /**
     * When alpha is false the CASE is NULL for every row, so that key ties and the order falls
     * through to source id and sortOrder. An empty query matches every non-null name, SQLite's
     * LIKE ignores ASCII case, and % or _ in query act as wildcards.
     */
    fun pagingAll(sourceIds: List<Long>, query: String, alpha: Boolean): PagingSource<Int, ChannelEntity>

    @Query(
        "SELECT * FROM channels WHERE sourceId IN (:sourceIds) AND catchup = 1 AND name LIKE '%' || :query || '%' " +
            "ORDER BY CASE WHEN :alpha THEN name END COLLATE NOCASE, sourceId, sortOrder",
    )
    fun pagingCatchupOriginal(sourceIds: List<Long>, query: String, alpha: Boolean): PagingSource<Int, ChannelEntity>

    @Query(
        "SELECT c.* FROM favorites f JOIN channels c ON c.id = f.itemId LEFT JOIN content_order o " +
            "ON o.profile_id = :profileId AND o.media_type = 'CHANNEL' AND o.context_key = :sortOverrideKey AND o.item_id = c.id " +
            "WHERE f.profileId = :profileId AND f.type = 'CHANNEL' AND c.sourceId IN (:sourceIds) AND c.name LIKE '%' || :query || '%' " +
            "ORDER BY CASE WHEN :alpha THEN c.name END COLLATE NOCASE, o.position IS NULL, o.position, f.addedAt DESC",
    )
    /**
     * With alpha set, names decide first and manual positions only order channels with equal
     * names. Without it, positioned favorites come first and the rest follow, newest favorite
     * first.
     */
    fun pagingFavorites(profileId: Long, sortOverrideKey: String, sourceIds: List<Long>, query: String, alpha: Boolean): PagingSource<Int, ChannelEntity>

    @Query(
        "SELECT c.* FROM watch_history h JOIN channels c ON c.id = h.contentId " +
            "WHERE h.profileId = :profileId AND h.mediaType = 'CHANNEL' AND c.sourceId IN (:sourceIds) AND c.name LIKE '%' || :query || '%' " +
            "ORDER BY CASE WHEN :alpha THEN c.name END COLLATE NOCASE, h.watchedAt DESC",
    )
    /**
     * Without alpha the history runs newest watch first. With alpha it runs by name, and watchedAt
     * only orders equal names.
     */
    fun pagingHistory(profileId: Long, sourceIds: List<Long>, query: String, alpha: Boolean): PagingSource<Int, ChannelEntity>

    @Query(
        "SELECT c.* FROM channels c LEFT JOIN content_order o ON o.profile_id = :profileId " +
            "AND o.media_type = 'CHANNEL' AND o.context_key = :contextKey AND o.item_id = c.id " +
            "WHERE c.categoryId = :categoryId AND c.name LIKE '%' || :query || '%' " +
            "ORDER BY CASE WHEN :alpha THEN c.name END COLLATE NOCASE, o.position IS NULL, o.position, c.sortOrder",
    )
    /**
     * Here alpha sorts ahead of the profile's positions in contextKey, so a name sort replaces the
     * manual order rather than falling back to it.
     */
    fun pagingCategory(categoryId: Long, profileId: Long, contextKey: String, query: String, alpha: Boolean): PagingSource<Int, ChannelEntity>

    @Query(
        "SELECT c.* FROM custom_category_members m JOIN channels c ON c.id = m.itemId " +
            "WHERE m.profileId = :profileId AND m.contextKey = :contextKey AND m.mediaType = 'CHANNEL' " +
            "AND c.sourceId IN (:sourceIds) AND c.name LIKE '%' || :query || '%' " +
            "ORDER BY CASE WHEN :alpha THEN c.name END COLLATE NOCASE, m.position",
    )
    /**
     * Without alpha, members follow their stored position in the custom category. The join drops
     * members whose channel is gone or outside sourceIds.
     */
    fun pagingCustom(profileId: Long, contextKey: String, sourceIds: List<Long>, query: String, alpha: Boolean): PagingSource<Int, ChannelEntity>

    /** The first channel of [sourceIds] carrying [number], for tuning by number. */
    @Query("SELECT * FROM channels WHERE sourceId IN (:sourceIds) AND number = :number ORDER BY sourceId, sortOrder LIMIT 1")
    suspend fun byNumber(sourceIds: List<Long>, number: Int): ChannelEntity?

    // ---- sync ----
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(channels: List<ChannelEntity>)

    @Update
    suspend fun updateAll(channels: List<ChannelEntity>)

    @Query("SELECT remoteId FROM channels WHERE sourceId = :sourceId AND remoteId IS NOT NULL")
    suspend fun remoteIdsForSource(sourceId: Long): List<String>

    /**
     * Channels without a category are never included, because NULL IN (...) is not true.
     */
    @Query("SELECT remoteId FROM channels WHERE sourceId = :sourceId AND categoryId IN (:categoryIds) AND remoteId IS NOT NULL")
    suspend fun remoteIdsInCategories(sourceId: Long, categoryIds: List<Long>): List<String>

    /**
     * Deletes only within one source, so equal remote ids in other sources stay.
     */
    @Query("DELETE FROM channels WHERE sourceId = :sourceId AND remoteId IN (:remoteIds)")
    suspend fun deleteByRemoteIds(sourceId: Long, remoteIds: List<String>)

    @Query("SELECT id, remoteId, contentHash FROM channels WHERE sourceId = :sourceId AND remoteId IS NOT NULL")
    suspend fun contentHashesForSource(sourceId: Long): List<ContentHashProjection>

    @Query("UPDATE channels SET sortOrder = :sortOrder WHERE id = :id")
    suspend fun setSortOrder(id: Long, sortOrder: Int)

    /** Index i of [ids] gets index i of [sortOrders]. */
    @Transaction
    suspend fun applyPositionMoves(ids: List<Long>, sortOrders: List<Int>) {
        // sortOrders must hold at least ids.size values, or the index lookup throws
        // IndexOutOfBoundsException. The @Transaction wrapper makes the updates commit together.
        ids.forEachIndexed { i, id -> setSortOrder(id, sortOrders[i]) }
    }

    /**
     * BETWEEN includes both ends, so from 3, to 5, delta 1 moves 3, 4 and 5 to 4, 5 and 6. A from
     * greater than to matches nothing.
     */
    @Query("UPDATE channels SET sortOrder = sortOrder + :delta WHERE sourceId = :sourceId AND sortOrder BETWEEN :from AND :to")
    suspend fun shiftSortOrders(sourceId: Long, from: Int, to: Int, delta: Int)

    /** Shifts the sort orders in each range [from[i], to[i]] of a source by delta[i]. */
    @Transaction
    suspend fun applyPositionRanges(sourceId: Long, from: List<Int>, to: List<Int>, delta: List<Int>) {
        // Ranges apply one after another, so a row moved into a later range is shifted again. to
        // and delta need at least from.size entries.
        from.indices.forEach { i -> shiftSortOrders(sourceId, from[i], to[i], delta[i]) }
    }

    /** The guide ids (trimmed, lowercased) of channels with catch-up, whose past programmes are kept. */
    @Query("SELECT DISTINCT lower(trim(epgChannelId)) FROM channels WHERE catchup = 1 AND trim(epgChannelId) != ''")
    suspend fun catchupGuideIds(): List<String>
}
