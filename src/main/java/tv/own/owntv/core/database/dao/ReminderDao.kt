package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.ReminderEntity

/** Storage of the ReminderManager. */
@Dao
interface ReminderDao {
    @Insert
    suspend fun insert(reminder: ReminderEntity): Long

    /** Reminders of programmes starting at [fromMs] or later, soonest first. */
    @Query("SELECT * FROM reminders WHERE startMs >= :fromMs ORDER BY startMs")
    fun observeFrom(fromMs: Long): Flow<List<ReminderEntity>>

    @Query("DELETE FROM reminders WHERE id = :id")
    suspend fun delete(id: Long)
}
