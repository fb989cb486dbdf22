/*
 * Persists download jobs per profile. upsert creates or replaces a job, updateProgress rewrites
 * its live state, and the observed queries feed the downloads list and its count.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.model.DownloadReason
import tv.own.owntv.core.model.DownloadStatus

@Dao
interface DownloadDao {
    /**
     * Lists the newest job first, by createdAt.
     */
    @Query("SELECT * FROM downloads WHERE profileId = :profileId ORDER BY createdAt DESC")
    fun observeForProfile(profileId: Long): Flow<List<DownloadEntity>>

    /**
     * Reads across all profiles, with no ordering.
     */
    @Query("SELECT * FROM downloads WHERE status = :status")
    suspend fun byStatus(status: DownloadStatus): List<DownloadEntity>

    @Query("SELECT * FROM downloads WHERE id = :id")
    suspend fun getById(id: Long): DownloadEntity?

    @Query("DELETE FROM downloads WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT COUNT(*) FROM downloads WHERE profileId = :profileId")
    fun count(profileId: Long): Flow<Int>

    @Upsert
    suspend fun upsert(download: DownloadEntity): Long

    @Query(
        "UPDATE downloads SET status = :status, downloadedBytes = :downloadedBytes, totalBytes = :totalBytes, " +
            "updatedAt = :updatedAt, error = :error, reason = :reason WHERE id = :id",
    )
    /**
     * Writes every listed column, so a null error or reason clears a value left by an earlier
     * update. A missing id changes nothing.
     */
    suspend fun updateProgress(
        id: Long,
        status: DownloadStatus,
        downloadedBytes: Long,
        totalBytes: Long,
        updatedAt: Long,
        error: String?,
        reason: DownloadReason?,
    )
}
