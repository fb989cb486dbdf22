/*
 * Fetches every league's scoreboard for two days at once and returns each result tagged with its
 * league and day.
 */
package tv.own.owntv.core.sports

import java.time.LocalDate
import kotlin.Triple
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import tv.own.owntv.core.sports.model.League

/** Every league's today and tomorrow boards in parallel. */
internal suspend fun rebuildBoards(
    leagues: List<League>,
    repository: SportsRepository,
    nextDay: LocalDate,
    done: Ref.IntRef,
    total: Ref.IntRef,
) = coroutineScope {
    // Each league yields two tasks, today then tomorrow, so two leagues give four Triples in the
    // order A-today, A-tomorrow, B-today, B-tomorrow.
    leagues.flatMap { league ->
        listOf(false, true).map { tomorrow ->
            async {
                val matches = repository.attempt {
                    // Today's task passes a null day, and only tomorrow's task passes nextDay.
                    repository.source.scoreboard(league, if (tomorrow) nextDay else null)
                }
                // Runs once per task, after its fetch, with the done and total counters that every
                // task shares.
                runRebuildStep(repository, done, total)
                Triple(league, tomorrow, matches)
            }
        }
    }.awaitAll()
}
