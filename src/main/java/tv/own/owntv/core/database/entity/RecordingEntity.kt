package tv.own.owntv.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import tv.own.owntv.core.model.RecordingFailure
import tv.own.owntv.core.model.RecordingStatus

/**
 * One recording job.
 *
 * The descriptive fields are copied from the channel and the EPG when the
 * recording is scheduled.
 *
 * The timestamps are kept separate:
 * - programmeStartMs/programmeStopMs: the EPG programme this came from.
 * - startMs/stopMs: the actual recording window.
 * - startedAt/endedAt: when the recording really started and ended, null until then.
 */
@Entity(
    tableName = "recordings",
    indices = [Index("status"), Index("profileId"), Index("startAtMs")],
)
/**
 * id 0 lets Room assign the key on insert. Because createdAt and updatedAt default to the clock
 * when the object is built, copy() keeps the old updatedAt unless it is passed in. The channel and
 * EPG fields are copies, so later edits to the channel do not reach existing rows.
 */
data class RecordingEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val profileId: Long,
    val sourceId: Long,
    val channelId: Long,
    val channelName: String,
    val channelIconUrl: String? = null,
    val epgChannelId: String? = null,
    val streamUrl: String,
    val httpHeaders: String? = null,
    val title: String,
    val description: String? = null,
    val programmeStartMs: Long,
    val programmeStopMs: Long,
    @ColumnInfo(name = "startAtMs") val startMs: Long,
    @ColumnInfo(name = "endAtMs") val stopMs: Long,
    val status: RecordingStatus = RecordingStatus.SCHEDULED,
    /** Why the recording failed; NONE by default. */
    @ColumnInfo(name = "failureReason") val failure: RecordingFailure = RecordingFailure.NONE,
    // ---- filled in as it runs ----
    @ColumnInfo(name = "outputPath") val filePath: String? = null,
    @ColumnInfo(name = "outputBytes") val bytes: Long = 0L,
    @ColumnInfo(name = "startedAtMs") val startedAt: Long? = null,
    @ColumnInfo(name = "endedAtMs") val endedAt: Long? = null,
    /** The rule that created this, or null for a one-off. */
    val ruleId: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updatedAtMs") val updatedAt: Long = System.currentTimeMillis(),
)
