package tv.own.owntv.core.sports

import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Ranking

// Gdy pobranie się nie uda, zostaje ranking z poprzedniej tablicy.
internal suspend fun SportsRepository.rankingPair(
    league: League,
    old: SportsBoard,
    step: () -> Unit,
): Pair<String, Ranking?> {
    val key = league.key
    val table = attempt { source.rankings(league) }
    // step() runs after every attempt, whether it returned a ranking or null.
    step()
    return key to (table ?: old.rankings[league.key])
}
