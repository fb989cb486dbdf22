package tv.own.owntv.core.parser

import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Gives episodes without a positive episode number their 1-based position
 * within their season.
 */
fun numberBlankEpisodes(episodes: List<XtEpisode>): List<XtEpisode> {
    val nextPosition = HashMap<Int, Int>()
    return episodes.map { episode ->
        val position = (nextPosition[episode.seasonNumber] ?: 0) + 1
        nextPosition[episode.seasonNumber] = position
        if (episode.episodeNumber > 0) {
            episode
        } else {
            episode.copy(episodeNumber = position)
        }
    }
}

/**
 * Returns the server's time zone id if it is known, else derives a GMT offset
 * (rounded to quarter hours) from the server's local time and its UTC timestamp.
 */
fun xtreamServerTimeZone(name: String?, timeNow: String?, timestampNowSec: Long?): String? {
    // Blank or unknown ids fall through to deriving an offset.
    name?.trim()?.takeIf { it.isNotEmpty() }?.let { zoneId ->
        if (zoneId in TimeZone.getAvailableIDs()) return zoneId
    }
    if (timeNow.isNullOrBlank() || timestampNowSec == null || timestampNowSec <= 0L) return null
    val localAsUtc = runCatching {
        // Local time parsed as UTC, so subtracting the real timestamp leaves the offset.
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .apply {
                timeZone = TimeZone.getTimeZone("UTC")
                isLenient = false
            }
            .parse(timeNow.trim())
            ?.time
    }.getOrNull() ?: return null
    // E.g. 12:00 local against 10:00 UTC is 8 quarter hours, giving GMT+02:00.
    val quarterHours = Math.round((localAsUtc - timestampNowSec * 1000L).toDouble() / (60_000L * 15L)).toInt()
    // Only offsets from -12:00 to +14:00 are accepted.
    if (quarterHours !in -48..56) return null
    val minutes = abs(quarterHours) * 15
    val sign = if (quarterHours < 0) '-' else '+'
    return "GMT$sign${(minutes / 60).toString().padStart(2, '0')}:${(minutes % 60).toString().padStart(2, '0')}"
}
