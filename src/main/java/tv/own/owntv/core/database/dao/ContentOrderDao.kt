/*
 * Stores and maintains per-profile custom orderings of channels, movies and series, where rows are
 * grouped by media type and a context key. Callers can watch which contexts exist, test one item,
 * read everything, or swap a whole context's rows in one transaction. Two purge queries delete
 * rows whose item is gone from the content tables or from the group tables. The export query joins
 * ordering rows to the matching group table and keeps one source's rows, with that group's remote
 * id and name.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.ContentOrderEntity
import tv.own.owntv.core.model.MediaType

@Dao
interface ContentOrderDao {

    /** @return distinct context keys for [profileId] + [type]. */
    @Query(
        """SELECT DISTINCT context_key FROM content_order
           WHERE profile_id = :profileId AND media_type = :type"""
    )
    /**
     * Room re-emits whenever content_order changes, and DISTINCT yields each context once however
     * many items it orders.
     */
    fun observeContextKeys(profileId: Long, type: MediaType): Flow<List<String>>

    @Query(
        """SELECT EXISTS(SELECT 1 FROM content_order
           WHERE profile_id = :profileId AND media_type = :type
             AND context_key = :contextKey AND item_id = :itemId)"""
    )
    /**
     * Returns true only when a row matches all four values.
     */
    suspend fun exists(profileId: Long, type: MediaType, contextKey: String, itemId: Long): Boolean

    @Query(
        """DELETE FROM content_order
           WHERE profile_id = :profileId AND media_type = :type AND context_key = :contextKey"""
    )
    /**
     * Only this context's rows go; other contexts of the same profile and type stay.
     */
    suspend fun clearContext(profileId: Long, type: MediaType, contextKey: String)

    /**
     * A row that clashes with a stored key overwrites it instead of aborting the batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rows: List<ContentOrderEntity>)

    /**
     * Delete and insert commit together, so a failed insert rolls back the delete. The rows' own
     * profile, type and context fields are inserted as given and not checked against the
     * parameters.
     */
    @Transaction
    suspend fun replaceContext(
        profileId: Long,
        type: MediaType,
        contextKey: String,
        rows: List<ContentOrderEntity>,
    ) {
        clearContext(profileId, type, contextKey)
        // An empty list simply leaves the context cleared.
        if (rows.isNotEmpty()) insertAll(rows)
    }

    /**
     * One-shot read of every row across all profiles and types.
     */
    @Query("SELECT * FROM content_order")
    suspend fun getAllOnce(): List<ContentOrderEntity>

    /** Drop rows whose item no longer exists. */
    @Query(
        """DELETE FROM content_order WHERE
           (media_type = 'CHANNEL' AND NOT EXISTS (SELECT 1 FROM channels c WHERE c.id = content_order.item_id))
           OR (media_type = 'MOVIE' AND NOT EXISTS (SELECT 1 FROM vod_movies v WHERE v.id = content_order.item_id))
           OR (media_type = 'SERIES' AND NOT EXISTS (SELECT 1 FROM series s WHERE s.id = content_order.item_id))"""
    )
    /**
     * Spans all profiles, and only rows whose media_type text is CHANNEL, MOVIE or SERIES can be
     * deleted.
     */
    suspend fun purgeOrphans()

    /**
     * Delete rows for [profileId] + [type] whose item id is not one of [itemIds]
     * still present in `channel_groups`, `vod_movie_groups` or `series_groups`.
     */
    @Query(
        """DELETE FROM content_order
           WHERE profile_id = :profileId
             AND media_type = :type
             AND item_id NOT IN (
               SELECT id FROM channel_groups WHERE profile_id = :profileId AND id IN (:itemIds)
               UNION ALL
               SELECT id FROM vod_movie_groups WHERE profile_id = :profileId AND id IN (:itemIds)
               UNION ALL
               SELECT id FROM series_groups WHERE profile_id = :profileId AND id IN (:itemIds)
             )"""
    )
    /**
     * An id present in any of the three group tables keeps its row, whatever the type. Example:
     * itemIds [5, 9] with only group 5 existing deletes rows for 9 and any other id. An empty list
     * deletes every row for the profile and type.
     */
    suspend fun purgeSnapshotOrphans(profileId: Long, type: MediaType, itemIds: List<Long>)

    /**
     * Source-scoped export of categories used in custom orders.
     *
     * Joins to the matching `*_groups` row to surface the group's stable
     * identity (`remote_id`) and display name, selecting on `media_type`
     * inside the unioned rows.
     */
    @Query(
        """SELECT co.profile_id, co.media_type, co.item_id, co.context_key, co.position,
                  cg.source_id, cg.remote_id, cg.name
           FROM content_order co
           INNER JOIN channel_groups cg
             ON co.item_id = cg.id AND co.media_type = 'CHANNEL' AND co.profile_id = cg.profile_id
           WHERE cg.source_id = :sourceId
           UNION ALL
           SELECT co.profile_id, co.media_type, co.item_id, co.context_key, co.position,
                  vg.source_id, vg.remote_id, vg.name
           FROM content_order co
           INNER JOIN vod_movie_groups vg
             ON co.item_id = vg.id AND co.media_type = 'MOVIE' AND co.profile_id = vg.profile_id
           WHERE vg.source_id = :sourceId
           UNION ALL
           SELECT co.profile_id, co.media_type, co.item_id, co.context_key, co.position,
                  sg.source_id, sg.remote_id, sg.name
           FROM content_order co
           INNER JOIN series_groups sg
             ON co.item_id = sg.id AND co.media_type = 'SERIES' AND co.profile_id = sg.profile_id
           WHERE sg.source_id = :sourceId"""
    )
    /**
     * Selected columns match ContentOrderExportRow's names. Rows with no matching group, or a
     * group of another source, are left out.
     */
    suspend fun exportRowsForSource(sourceId: Long): List<ContentOrderExportRow>
}
