/*
 * Stores and queries playback resume points per profile, where a row is picked by profile, media
 * type and content id. Reads come either as one-shot suspend calls or as Room Flows that emit
 * again whenever the table changes. Writes either replace a row outright (save) or go through
 * insertIfAbsent and updateIfNewer, which together add a missing row and otherwise change it only
 * when the stored updatedAt is not later than the new timestamp. The cleanup queries delete
 * episode progress whose content id no longer appears in episode_snapshot.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.model.MediaType

@Dao
interface ProgressDao {

    /**
     * Returns null when no row matches the profile, type and content id.
     */
    @Query("SELECT * FROM playback_progress WHERE profileId = :profileId AND mediaType = :type AND contentId = :itemId")
    suspend fun get(profileId: Long, type: MediaType, itemId: Long): PlaybackProgressEntity?

    @Query("SELECT * FROM playback_progress WHERE profileId = :profileId AND mediaType = :type AND contentId = :itemId")
    fun observe(profileId: Long, type: MediaType, itemId: Long): Flow<PlaybackProgressEntity?>

    @Query("SELECT * FROM playback_progress WHERE profileId = :profileId")
    suspend fun getForProfile(profileId: Long): List<PlaybackProgressEntity>

    @Query("SELECT * FROM playback_progress")
    suspend fun getAllOnce(): List<PlaybackProgressEntity>

    /** Saved resume points for movies in one profile. */
    @Query("SELECT * FROM playback_progress WHERE profileId = :profileId AND mediaType = 'MOVIE'")
    fun observeMovieProgress(profileId: Long): Flow<List<PlaybackProgressEntity>>

    /** Saved resume points for episodes of a series in one profile. */
    @Query("SELECT * FROM playback_progress WHERE profileId = :profileId AND mediaType = 'EPISODE' AND seriesId = :seriesId")
    fun observeSeriesEpisodeProgress(profileId: Long, seriesId: Long): Flow<List<PlaybackProgressEntity>>

    /**
     * The inner query groups each series' episode rows and, by SQLite's rule for a bare column
     * next to MAX, takes the contentId of the newest row; the outer query then keeps the rows
     * matching those pairs. Example: series 7 has episode 70 at updatedAt 100 and episode 71 at
     * 200, so the inner query yields (71, 200) and only episode 71's row is returned.
     */
    @Query(
        "SELECT * FROM playback_progress WHERE profileId = :profileId AND mediaType = 'EPISODE' " +
            "AND seriesId IS NOT NULL AND (contentId, updatedAt) IN (" +
            "SELECT contentId, MAX(updatedAt) FROM playback_progress " +
            "WHERE profileId = :profileId AND mediaType = 'EPISODE' AND seriesId IS NOT NULL " +
            "GROUP BY seriesId)",
    )
    fun observeLatestEpisodeProgressPerSeries(profileId: Long): Flow<List<SeriesProgressRow>>

    @Query("DELETE FROM playback_progress WHERE profileId = :profileId AND mediaType = :type AND contentId = :itemId")
    suspend fun clear(profileId: Long, type: MediaType, itemId: Long)

    /**
     * Applies to every profile at once. Snapshot rows with contentId 0 do not count as existing,
     * and if episode_snapshot holds no other rows, every episode progress row is deleted.
     */
    @Query(
        "DELETE FROM playback_progress WHERE mediaType = 'EPISODE' " +
            "AND contentId NOT IN (SELECT DISTINCT contentId FROM episode_snapshot WHERE contentId != 0)",
    )
    suspend fun purgeOrphans()

    /**
     * Only this profile's rows for this series are considered, and those whose episode still
     * appears in the series' snapshot are kept. An empty snapshot for the series removes all of
     * its episode progress.
     */
    @Query(
        "DELETE FROM playback_progress WHERE profileId = :profileId AND mediaType = 'EPISODE' " +
            "AND seriesId = :seriesId " +
            "AND contentId NOT IN (SELECT contentId FROM episode_snapshot WHERE mediaId = :seriesId)",
    )
    suspend fun clearSeriesEpisodes(profileId: Long, seriesId: Long)

    @Query(
        "SELECT * FROM playback_progress WHERE profileId = :profileId AND mediaType = :type",
    )
    suspend fun getForProfileType(profileId: Long, type: MediaType): List<PlaybackProgressEntity>

    @Query("DELETE FROM playback_progress WHERE profileId = :profileId AND mediaType = :type")
    suspend fun clearProfileType(profileId: Long, type: MediaType)

    @Query("DELETE FROM playback_progress WHERE profileId = :profileId")
    suspend fun clearProfile(profileId: Long)

    /**
     * Deletes only when the stored row was saved before [at], and returns the number of rows
     * deleted.
     */
    @Query(
        "DELETE FROM playback_progress WHERE profileId = :profileId AND mediaType = :type AND contentId = :itemId " +
            "AND updatedAt < :at",
    )
    /**
     * The comparison is strict, so a row saved at exactly the given time is kept. With at = 1000,
     * a row at 999 is deleted and one at 1000 stays. Returns 0 when the row is absent or newer.
     */
    suspend fun removeIfOlderThan(profileId: Long, type: MediaType, itemId: Long, at: Long): Int

    /**
     * On a key conflict the stored row, including its updatedAt, is left as it is, so
     * updateIfNewer can then decide whether to change it.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(progress: PlaybackProgressEntity)

    /** Updates position and duration only when the stored row is not newer than [at]. */
    @Query(
        "UPDATE playback_progress SET positionMs = :positionMs, durationMs = :durationMs, updatedAt = :at " +
            "WHERE profileId = :profileId AND mediaType = :type AND contentId = :itemId AND updatedAt <= :at",
    )
    /**
     * The comparison is not strict, unlike removeIfOlderThan: with a stored updatedAt of 500, at =
     * 500 updates the row and at = 499 leaves it. The completed flag, viewedAtMs and seriesId are
     * left unchanged.
     */
    suspend fun updateIfNewer(
        profileId: Long,
        type: MediaType,
        itemId: Long,
        positionMs: Long,
        durationMs: Long,
        at: Long,
    )

    /** Deletes the progress row only if it is completed, empty or near its end. */
    @Query(
        "DELETE FROM playback_progress " +
            "WHERE profileId = :profileId AND mediaType = :type AND contentId = :itemId " +
            "AND (completed = 1 OR positionMs <= 0 OR durationMs <= 0 " +
            "OR positionMs >= durationMs * 0.9)",
    )
    /**
     * The near-end check uses real arithmetic: with durationMs 60000, a position of 54000 is
     * deleted and 53999 is kept, unless the row is also completed or has a non-positive value.
     */
    suspend fun purgeSnapshotOrphan(profileId: Long, type: MediaType, itemId: Long)

    /**
     * REPLACE overwrites any existing row with the same key, whatever its updatedAt.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(progress: PlaybackProgressEntity)

    /** Episode ids in a series that have any saved playback position. */
    @Query(
        "SELECT contentId FROM playback_progress " +
            "WHERE profileId = :profileId AND mediaType = 'EPISODE' AND seriesId = :seriesId",
    )
    /**
     * Returns an empty list when the series has no saved episodes in the profile.
     */
    suspend fun episodeIdsWithProgress(profileId: Long, seriesId: Long): List<Long>

    /** The most recently watched episode of a series (by save time). */
    @Query(
        "SELECT contentId FROM playback_progress " +
            "WHERE profileId = :profileId AND mediaType = 'EPISODE' AND seriesId = :seriesId " +
            "ORDER BY updatedAt DESC LIMIT 1",
    )
    /**
     * Returns null when no episode row exists. Rows with equal updatedAt give no fixed order.
     */
    suspend fun lastWatchedEpisodeId(profileId: Long, seriesId: Long): Long?

    /** Saved resume points of a source's movies and episodes, with profile scope, for export. */
    @Query(
        "SELECT p.profileId as profileId, 'MOVIE' as mediaType, p.contentId as contentId, " +
            "p.positionMs as positionMs, p.durationMs as durationMs, p.viewedAtMs as viewedAtMs " +
            "FROM playback_progress p JOIN movies m ON p.contentId = m.id " +
            "WHERE p.mediaType = 'MOVIE' AND m.sourceId = :sourceId " +
            "UNION ALL " +
            "SELECT p.profileId as profileId, 'EPISODE' as mediaType, p.contentId as contentId, " +
            "p.positionMs as positionMs, p.durationMs as durationMs, p.viewedAtMs as viewedAtMs " +
            "FROM playback_progress p JOIN episodes e ON p.contentId = e.id " +
            "JOIN tv_series s ON e.seriesId = s.id WHERE p.mediaType = 'EPISODE' AND s.sourceId = :sourceId",
    )
    /**
     * The inner joins leave out progress rows whose movie, episode or series is no longer stored.
     * mediaType is written as a literal in each branch, and UNION ALL keeps duplicates.
     */
    suspend fun exportRowsForSource(sourceId: Long): List<UserDataExportRow>
}
