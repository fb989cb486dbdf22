package tv.own.owntv.core.sports.model

/**
 * Een competitie-stand, verdeeld in een of meer [groups].
 */
data class StandingsTable(
    val leagueKey: String,
    val groups: List<StandingsGroup>,
)
