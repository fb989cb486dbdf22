package tv.own.owntv.core.sports.model

/**
 * overs stays null and halfTime false unless the feed supplies them.
 */
data class MatchClock(
    /** Display string: "67'", "2nd Test · Day 3", "2nd Innings". */
    val display: String,
    val period: Int,
    val overs: String? = null,
    val halfTime: Boolean = false,
)
