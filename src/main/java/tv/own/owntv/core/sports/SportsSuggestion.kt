package tv.own.owntv.core.sports

/**
 * A league suggestion: [key] is the league key, [name] the label, [plays] how often
 * it was played, and [team] the followed team behind it (null for a league-only one).
 */
data class SportsSuggestion(
    val key: String,
    val name: String,
    val abbreviation: String,
    val plays: Int,
    val team: FollowedTeam?,
)
