package tv.own.owntv.core.sports

import java.time.LocalDate

import tv.own.owntv.core.sports.model.Match

/**
 * Cached fixtures, plus when they were last fetched and when each day was last covered.
 *
 * [savedAt] is [fetchedAt], or else the newest of the day stamps.
 */
public data class SavedMonth(
    val matches: List<Match>,
    val fetchedAt: Long? = null,
    val days: Map<LocalDate, Long> = emptyMap(),
    /**
     * When the season began, if known.
     */
    val seasonStart: Long? = null,
) {
    /**
     * Null only when fetchedAt is null and days is empty. For example, day stamps 100 and 250 give
     * 250.
     */
    val savedAt: Long? get() = fetchedAt ?: days.values.maxOrNull()
}
