package tv.own.owntv.core.sports

import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.StandingsTable

// Gdy pobranie się nie uda, zostaje tabela z poprzedniej tablicy.
internal suspend fun SportsRepository.standingsPair(
    league: League,
    old: SportsBoard,
    step: () -> Unit,
): Pair<String, StandingsTable?> {
    val key = league.key
    val table = attempt { source.standings(league) }
    // step() runs after every attempt, whether it returned a table or null.
    step()
    return key to (table ?: old.standings[league.key])
}
