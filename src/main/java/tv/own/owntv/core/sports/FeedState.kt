package tv.own.owntv.core.sports

import tv.own.owntv.core.sports.model.Match

/**
 * State of one feed: the last fetched matches plus the record of the last attempt.
 */
data class FeedState(
    /** Last time a fetch succeeded. */
    val fetchedAt: Long? = null,
    /** Last time a fetch was tried, succeeded or not. */
    val attemptedAt: Long? = null,
    val failures: Int = 0,
    val matches: List<Match> = emptyList(),
)
