/*
 * Room DAO for provider sources and their links to profiles in profile_source. observeForProfile
 * emits only the sources linked to the profile, in ascending id order, and emits again when either
 * table changes.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.ProfileSourceCrossRef
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.HlsSupport

@Dao
interface SourceDao {
    @Query("SELECT * FROM sources WHERE id = :id")
    suspend fun getById(id: Long): SourceEntity?

    @Query("SELECT * FROM sources ORDER BY id")
    suspend fun getAllOnce(): List<SourceEntity>

    @Insert
    suspend fun insert(source: SourceEntity): Long

    @Update
    suspend fun update(source: SourceEntity)

    /** Linking twice is a no-op. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun link(ref: ProfileSourceCrossRef)

    @Query("SELECT s.* FROM sources s JOIN profile_source ps ON ps.sourceId = s.id WHERE ps.profileId = :profileId ORDER BY s.id")
    fun observeForProfile(profileId: Long): Flow<List<SourceEntity>>

    /**
     * Returns an empty list for a profile with no linked sources; an empty list passed to the IN
     * (:sourceIds) queries matches nothing.
     */
    @Query("SELECT sourceId FROM profile_source WHERE profileId = :profileId")
    suspend fun sourceIdsForProfile(profileId: Long): List<Long>

    @Query("SELECT id FROM sources")
    suspend fun allSourceIds(): List<Long>

    /**
     * Rewrites only hlsSupported and leaves the rest of the row unchanged; an unknown id changes
     * nothing.
     */
    @Query("UPDATE sources SET hlsSupported = :support WHERE id = :id")
    suspend fun updateHlsSupport(id: Long, support: HlsSupport)

    /**
     * The row is matched by primary key, and a source that is not stored is ignored.
     */
    @Delete
    suspend fun delete(source: SourceEntity)
}
