package tv.own.owntv.core.live

import java.util.Calendar
import java.util.TimeZone

/**
 * Picking a moment inside a channel's catch-up window by day, hour and minute. A [Point] is read
 * against "now" in a time zone: [Point.daysAgo] 0 is today.
 */
object CatchupJumps {
    data class Point(val daysAgo: Int, val hour: Int, val minute: Int)

    /** The instant [offsetSec] seconds before [nowMs]. */
    fun instantFor(offsetSec: Int, nowMs: Long): Long = nowMs - offsetSec * 1000L

    /** The day, hour and minute of [instantMs], counted back from the day of [nowMs]. */
    fun pointAt(instantMs: Long, nowMs: Long, zone: TimeZone): Point {
        val at = calendar(instantMs, zone)
        val today = dayStart(nowMs, zone)
        val day = dayStart(instantMs, zone)
        val daysAgo = ((today.timeInMillis - day.timeInMillis + 12 * 3_600_000L) / 86_400_000L).toInt()
        return Point(daysAgo, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))
    }

    /** The instant [point] names, at the start of its minute. */
    fun instantOf(point: Point, nowMs: Long, zone: TimeZone): Long {
        val c = dayStart(nowMs, zone)
        c.add(Calendar.DAY_OF_MONTH, -point.daysAgo)
        c.set(Calendar.HOUR_OF_DAY, point.hour)
        c.set(Calendar.MINUTE, point.minute)
        return c.timeInMillis
    }

    /** How many seconds before [nowMs] the [point] lies (never negative). */
    fun offsetSecOf(point: Point, nowMs: Long, zone: TimeZone): Int =
        ((nowMs - instantOf(point, nowMs, zone)) / 1000L).coerceAtLeast(0L).toInt()

    /** [point] moved into the archive: not after now and not before [windowSec] ago. */
    fun clampToArchive(point: Point, nowMs: Long, zone: TimeZone, windowSec: Int): Point {
        val at = instantOf(point, nowMs, zone)
        val earliest = nowMs - windowSec * 1000L
        return when {
            at > nowMs -> pointAt(nowMs, nowMs, zone)
            // Rounded up to the next whole minute, so the point stays inside the window.
            at < earliest -> pointAt(earliest + 59_999L, nowMs, zone)
            else -> point
        }
    }

    /** How many calendar days a window of [windowSec] can touch, today included. */
    fun selectableDays(windowSec: Int): Int = (windowSec + 86_399) / 86_400 + 1

    private fun calendar(ms: Long, zone: TimeZone) = Calendar.getInstance(zone).apply { timeInMillis = ms }

    private fun dayStart(ms: Long, zone: TimeZone) = calendar(ms, zone).apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
}
