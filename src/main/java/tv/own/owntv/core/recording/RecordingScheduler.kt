package tv.own.owntv.core.recording

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import tv.own.owntv.core.database.dao.RecordingDao
import tv.own.owntv.core.model.RecordingFailure
import tv.own.owntv.core.model.RecordingStatus

/**
 * Arms the real-time alarms that fire [RecordingAlarmReceiver] for each
 * scheduled program.
 *
 * Holds one alarm per recording, keyed by the recording id. A scheduled
 * recording that has already been missed is marked MISSED instead of armed.
 *
 * `setExactAndAllowWhileIdle` is used when exact alarms are permitted,
 * degrading to the inexact `setAndAllowWhileIdle` otherwise. Failures to arm
 * an alarm are logged, not thrown.
 */
class RecordingScheduler(
    private val context: Context,
    private val recordingDao: RecordingDao,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val alarms: AlarmManager? = context.getSystemService(AlarmManager::class.java)

    /** True when exact alarms can be armed (always on <API 31). */
    fun canBeExact(): Boolean {
        val am = alarms ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.canScheduleExactAlarms() else true
    }

    /**
     * Arms an alarm for every scheduled recording that has a wake time, and
     * marks any that has already been missed as MISSED (cancelling its alarm).
     */
    suspend fun rearmAll() {
        // Every recording in one pass is judged against the same now.
        val now = clock()
        for (recording in recordingDao.scheduled()) {
            when {
                // The missed check runs before wake-time lookup, so a past recording is never
                // armed.
                RecordingSchedule.hasBeenMissed(recording, now) -> {
                    // Did not make it — never start a recorder.
                    recordingDao.updateProgress(
                        recording.id,
                        RecordingStatus.MISSED,
                        RecordingFailure.UNKNOWN,
                        0L,
                        null,
                        null,
                        now,
                        now,
                    )
                    cancel(recording.id)
                }
                else -> {
                    val wakeAt = RecordingSchedule.wakeAtFor(recording, now)
                    if (wakeAt != null) arm(recording.id, wakeAt)
                }
            }
        }
    }

    /** Arms an alarm for one recording at [atMs]. Swallows permission/scheduling failure. */
    fun arm(id: Long, atMs: Long) {
        val am = alarms ?: return
        val intent = pendingIntent(id) ?: return
        try {
            // Without exact-alarm permission the inexact call is used, so the alarm may fire late.
            if (canBeExact()) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, intent)
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, intent)
            }
        } catch (t: Throwable) {
            // Scheduling failure is logged, not thrown.
            Log.w(TAG, "could not arm recording alarm id=$id: ${t.message}")
        }
    }

    /** Cancels the alarm for [id]. */
    fun cancel(id: Long) {
        val am = alarms ?: return
        // Cancelling only works if this rebuilds the same action, data, request code and flag kind
        // that arm used.
        val intent = pendingIntent(id, mutable = false) ?: return
        am.cancel(intent)
    }

    private fun pendingIntent(id: Long, mutable: Boolean = false): PendingIntent? {
        val intent = Intent(context, RecordingAlarmReceiver::class.java).apply {
            action = "tv.own.owntv.core.action.RECORDING_DUE"
            // Unique per recording so alarms for different programs don't collide.
            data = Uri.parse("owntv://recording/$id")
        }
        // Android 12 and later require mutable or immutable to be set explicitly;
        // FLAG_UPDATE_CURRENT makes re-arming reuse the existing PendingIntent.
        val flags = (if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE) or
            PendingIntent.FLAG_UPDATE_CURRENT
        return try {
            // The request code keeps only the low 32 bits of id, so the per-id data Uri is what
            // keeps each recording's PendingIntent distinct, since intent matching compares data.
            PendingIntent.getBroadcast(context, id.toInt(), intent, flags)
        } catch (_: Throwable) {
            null
        }
    }

    private companion object {
        const val TAG = "RecordingScheduler"
    }
}
