package tv.own.owntv.core.sports

import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchSummary

// Gdy pobranie się nie uda, zostaje podsumowanie z poprzedniej tablicy.
internal suspend fun SportsRepository.summaryPair(
    match: Match,
    old: SportsBoard,
    step: () -> Unit,
): Pair<String, MatchSummary?> {
    val key = match.key
    val s = attempt { source.summary(match) }
    // step() runs after every attempt, whether it returned a summary or null.
    step()
    return key to (s ?: old.summaries[match.key])
}
