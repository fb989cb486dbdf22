package tv.own.owntv.core.sports.model

/** Een groep binnen een stand. */
data class StandingsGroup(
    val name: String,
    val rows: List<StandingsRow>,
)
