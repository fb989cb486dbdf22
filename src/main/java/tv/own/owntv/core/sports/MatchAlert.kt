package tv.own.owntv.core.sports

import tv.own.owntv.core.sports.model.Match

/** One alert a refreshed match warrants: what happened, to which side, and who did it. */
data class MatchAlert(
    val kind: Kind,
    val match: Match,
    val teamId: String? = null,
    val player: String? = null,
) {
    enum class Kind { KICKOFF, GOAL, WICKET, RED_CARD, HALF_TIME, FULL_TIME, POSTPONED, CORRECTED }
}
