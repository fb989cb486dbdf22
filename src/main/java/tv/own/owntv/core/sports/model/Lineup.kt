package tv.own.owntv.core.sports.model

/** Lineup & formation for one team. */
data class Lineup(
    val teamId: String,
    val formation: String?,
    val starters: List<LineupPlayer>,
    val bench: List<LineupPlayer>,
)
