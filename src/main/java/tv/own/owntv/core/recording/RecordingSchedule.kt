package tv.own.owntv.core.recording

import tv.own.owntv.core.database.entity.RecordingEntity

/** When a scheduled recording wakes, and when it is too late for it. Pure. */
object RecordingSchedule {

    /** The recording window has ended before the recorder started. */
    fun hasBeenMissed(recording: RecordingEntity, now: Long): Boolean = now >= recording.stopMs

    /** Its start, or now when the window is already open; null once the window has ended. */
    fun wakeAtFor(recording: RecordingEntity, now: Long): Long? = when {
        now >= recording.stopMs -> null
        else -> maxOf(recording.startMs, now)
    }
}
