package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A reminder for a programme [title] starting at [startMs] on a channel; it is due [leadMinutes]
 * before the start, until the programme ends at [stopMs].
 */
@Entity(tableName = "reminders")
data class ReminderEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val channelId: Long,
    val title: String,
    val startMs: Long,
    val stopMs: Long = startMs,
    val leadMinutes: Int = 0,
) {
    val dueAtMs: Long get() = startMs - leadMinutes * 60_000L
}
