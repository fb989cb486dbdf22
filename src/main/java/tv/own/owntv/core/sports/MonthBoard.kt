package tv.own.owntv.core.sports

import tv.own.owntv.core.sports.model.Match

/**
 * A month's worth of matches, with the season start when it is known.
 */
data class MonthBoard(
    val matches: List<Match>,
    /** The provider's season start; null when unknown. */
    val seasonStartMs: Long?,
)
