/*
 * Launches one child coroutine for each wanted match, tabled league and ranked league inside one
 * scope, so all fetches run at once and the call returns only after every one finishes. The Triple
 * holds summaries, tables and rankings, each list in its input's order.
 */
package tv.own.owntv.core.sports

import kotlin.Triple
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Match

/** The match summary, standings and ranking fetches of one rebuild pass, run in parallel. */
internal suspend fun SportsRepository.rebuildAll(
    wanted: List<Match>,
    tabled: List<League>,
    ranked: List<League>,
    repository: SportsRepository,
    board: SportsBoard,
    done: Ref.IntRef,
    total: Ref.IntRef,
) = coroutineScope {
    val s1 = wanted.map { async { matchSummaryAsync(it, repository, board, done, total) } }
    val t1 = tabled.map { async { tableAsync(it, repository, board, done, total) } }
    val r1 = ranked.map { async { rankingAsync(it, repository, board, done, total) } }
    // If any fetch throws, coroutineScope cancels the other children and rethrows.
    Triple(s1.awaitAll(), t1.awaitAll(), r1.awaitAll())
}
