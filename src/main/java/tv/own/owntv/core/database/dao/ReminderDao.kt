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

    /** Reminders whose programme has not ended by [nowMs], soonest first. */
    @Query("SELECT * FROM reminders WHERE stopMs > :nowMs ORDER BY startMs")
    fun observeUnfinished(nowMs: Long): Flow<List<ReminderEntity>>

    @Query("SELECT COUNT(*) FROM reminders WHERE channelId = :channelId AND startMs = :startMs")
    suspend fun countFor(channelId: Long, startMs: Long): Int

    @Query("DELETE FROM reminders WHERE id = :id")
    suspend fun delete(id: Long)
}
