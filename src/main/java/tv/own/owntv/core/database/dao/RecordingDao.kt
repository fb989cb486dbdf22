/*
 * Holds recordings and recording rules, with statuses stored by name and matched in queries as
 * string literals. dueAt chooses the recordings to act on now, overlapping finds time clashes on
 * the same source, and updateProgress writes runtime results onto an existing row.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.RecordingEntity
import tv.own.owntv.core.database.entity.RecordingRuleEntity
import tv.own.owntv.core.model.RecordingFailure
import tv.own.owntv.core.model.RecordingStatus

@Dao
interface RecordingDao {
    /**
     * REPLACE removes a conflicting row and inserts the new one, then returns the resulting row
     * id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(recording: RecordingEntity): Long

    /**
     * Matches by primary key and does nothing if no such row exists.
     */
    @Update
    suspend fun update(recording: RecordingEntity)

    @Delete
    suspend fun delete(recording: RecordingEntity)

    @Query("SELECT * FROM recordings WHERE id = :id")
    suspend fun getById(id: Long): RecordingEntity?

    @Query("SELECT * FROM recordings WHERE profileId = :profileId ORDER BY startAtMs DESC")
    fun observeForProfile(profileId: Long): Flow<List<RecordingEntity>>

    /**
     * STOPPING counts as running here as well as in dueAt.
     */
    @Query("SELECT * FROM recordings WHERE status IN ('RUNNING', 'STOPPING') ORDER BY startAtMs DESC")
    fun observeRunning(): Flow<List<RecordingEntity>>

    /**
     * Running and stopping recordings are always returned. A scheduled one is returned only while
     * now lies in [startAtMs, endAtMs): with 1000 to 2000, now = 1000 is due and now = 2000 is
     * not.
     */
    @Query(
        "SELECT * FROM recordings WHERE status IN ('RUNNING', 'STOPPING') OR " +
            "(status = 'SCHEDULED' AND startAtMs <= :now AND endAtMs > :now)",
    )
    suspend fun dueAt(now: Long): List<RecordingEntity>

    /**
     * Ordered earliest start first.
     */
    @Query("SELECT * FROM recordings WHERE status = 'SCHEDULED' ORDER BY startAtMs ASC")
    suspend fun scheduled(): List<RecordingEntity>

    @Query("SELECT * FROM recordings WHERE status = 'RUNNING'")
    suspend fun running(): List<RecordingEntity>

    /**
     * If several rows match, LIMIT 1 returns one of them in no fixed order.
     */
    @Query(
        "SELECT * FROM recordings WHERE profileId = :profileId AND channelId = :channelId " +
            "AND programmeStartMs = :programmeStartMs LIMIT 1",
    )
    suspend fun forProgramme(profileId: Long, channelId: Long, programmeStartMs: Long): RecordingEntity?

    @Query(
        "SELECT * FROM recordings WHERE sourceId = :sourceId " +
            "AND status IN ('SCHEDULED', 'RUNNING', 'STOPPING') " +
            "AND NOT (endAtMs <= :startMs OR startAtMs >= :stopMs) AND id != :excludeId",
    )
    /**
     * Intervals are half-open, so touching recordings do not clash: an existing 1000 to 2000 and a
     * new 2000 to 3000 pass because endAtMs <= startMs. Passing a recording's own id leaves it out
     * of the result.
     */
    suspend fun overlapping(sourceId: Long, startMs: Long, stopMs: Long, excludeId: Long = 0): List<RecordingEntity>

    /**
     * COALESCE keeps the stored start and end times when null is passed. Every other listed
     * column, including outputPath, is overwritten even with null.
     */
    @Query(
        "UPDATE recordings SET status = :status, failureReason = :failure, outputBytes = :bytes, " +
            "outputPath = :filePath, startedAtMs = COALESCE(:startedAt, startedAtMs), " +
            "endedAtMs = COALESCE(:endedAt, endedAtMs), updatedAtMs = :timestamp WHERE id = :id",
    )
    suspend fun updateProgress(
        id: Long,
        status: RecordingStatus,
        failure: RecordingFailure,
        bytes: Long,
        filePath: String?,
        startedAt: Long?,
        endedAt: Long?,
        timestamp: Long,
    )

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRule(rule: RecordingRuleEntity): Long

    @Delete
    suspend fun deleteRule(rule: RecordingRuleEntity)

    /**
     * Covers every profile.
     */
    @Query("SELECT * FROM recording_rules WHERE enabled = 1")
    suspend fun enabledRules(): List<RecordingRuleEntity>

    @Query("SELECT * FROM recording_rules WHERE profileId = :profileId ORDER BY createdAtMs DESC")
    fun observeRules(profileId: Long): Flow<List<RecordingRuleEntity>>

    /**
     * Matches titleKey against normalizedTitle by plain SQL equality, so the key must be in the
     * same form as the stored value.
     */
    @Query(
        "SELECT * FROM recording_rules WHERE profileId = :profileId AND channelId = :channelId " +
            "AND normalizedTitle = :titleKey LIMIT 1",
    )
    suspend fun findRule(profileId: Long, channelId: Long, titleKey: String): RecordingRuleEntity?
}
