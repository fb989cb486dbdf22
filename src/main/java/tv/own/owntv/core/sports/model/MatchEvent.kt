/*
 * Describes one timeline entry of a match: its kind, display minute, optional team id, involved
 * players and optional text.
 */
package tv.own.owntv.core.sports.model

data class MatchEvent(
    val kind: Kind,
    /** "45'" / "19.3 ov" / "" */
    val minute: String,
    val teamId: String?,
    val players: List<String>,
    val text: String? = null,
) {
    enum class Kind {
        GOAL, OWN_GOAL, PENALTY_GOAL, YELLOW_CARD, RED_CARD, SUBSTITUTION,
        WICKET, KICKOFF, HALF_TIME, FULL_TIME,
    }
}
