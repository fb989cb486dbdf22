/*
 * Room DAO for the profiles table. The Flow queries emit again whenever the table changes, while
 * the suspend reads return a single snapshot. Writes go through insert, update and delete, plus a
 * PIN update that touches only the pinHash column.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.ProfileEntity

@Dao
interface ProfileDao {
    /**
     * Emits null while no row has this id, for example after the profile is deleted.
     */
    @Query("SELECT * FROM profiles WHERE id = :id")
    fun observeById(id: Long): Flow<ProfileEntity?>

    @Query("SELECT * FROM profiles ORDER BY id")
    fun observeAll(): Flow<List<ProfileEntity>>

    @Query("SELECT * FROM profiles WHERE id = :id")
    suspend fun getById(id: Long): ProfileEntity?

    /** Oldest first: the first row is the fallback profile. */
    @Query("SELECT * FROM profiles ORDER BY id")
    suspend fun getAllOnce(): List<ProfileEntity>

    /**
     * Returns the SQLite rowid of the new row; under the default ABORT strategy a row whose
     * primary key is already taken throws instead.
     */
    @Insert
    suspend fun insert(profile: ProfileEntity): Long

    @Update
    suspend fun update(profile: ProfileEntity)

    @Delete
    suspend fun delete(profile: ProfileEntity)

    /** A null [pinHash] removes the PIN. */
    @Query("UPDATE profiles SET pinHash = :pinHash WHERE id = :id")
    suspend fun setPin(id: Long, pinHash: String?)
}
