package tv.own.owntv.core.sports.model

/** One side of the matchup (a team's standing within the event). */
data class Competitor(
    val team: Team,
    val home: Boolean,
    /** True when this competitor won. Null when not known. */
    val winner: Boolean?,
    val score: Score?,
)
