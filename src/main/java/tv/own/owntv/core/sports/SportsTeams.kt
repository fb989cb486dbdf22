package tv.own.owntv.core.sports

import android.util.Log
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState
import tv.own.owntv.core.sports.model.Sport

/**
 * Loads a team's fixtures and results. Calls go through the gate, the season is
 * read once for both lists, and the result is kept for the rest of the day.
 *
 * The cache is in memory only and private to this process.
 */
class SportsTeams(
    private val source: SportsSource,
    private val gate: SportsGate,
    /** Source of the team's saved matches. */
    private val calendar: SportsCalendar,
    private val clock: () -> Long = System::currentTimeMillis,
    private val zone: () -> ZoneId = ZoneId::systemDefault,
) {
    private data class Kept(val day: LocalDate, val fixtures: List<Match>, val results: List<Match>)

    private val kept = HashMap<String, Kept>()
    private val lock = Mutex()

    suspend fun schedule(league: League, teamId: String, board: SportsBoard): TeamSchedule {
        val key = "${league.key}#$teamId"
        /**
         * The cache day is the local date in zone(), so an entry lapses at local midnight rather
         * than 24 hours after it was fetched.
         */
        val today = Instant.ofEpochMilli(clock()).atZone(zone()).toLocalDate()
        /**
         * Read before any fetch so the stale fallback carries it too. It is null when the league
         * is not on the board or the team has no row.
         */
        val standing = board.standings[league.key]?.groups?.flatMap { it.rows }
            ?.firstOrNull { it.team.id == teamId }?.rank
        /**
         * The lock guards only map reads and writes, never the network calls.
         */
        val cached = lock.withLock { kept[key]?.takeIf { it.day == today } }
        val held = cached ?: try {
            coroutineScope {
                // Both lists load in parallel. If either fails, coroutineScope cancels the other
                // and nothing is cached.
                val fixtures = async { gate.call { source.teamSchedule(league, teamId, true) } }
                val results = async { gate.call { source.teamSchedule(league, teamId, false) } }
                Kept(today, fixtures.await(), results.await())
            }.also {
                lock.withLock { kept[key] = it }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val code = (e as? SportsHttpException)?.code ?: -1
            Log.w(TAG, "team schedule failed code=$code error=${e::class.java.simpleName}")
            // Fall back to the last good copy, marked stale.
            val survivor = lock.withLock { kept[key] }
            return TeamSchedule(
                survivor?.fixtures.orEmpty(),
                survivor?.results.orEmpty(),
                standing,
                true,
            )
        }

        // Saved matches for the team are merged in, except for soccer.
        val recorded = if (league.sport == Sport.SOCCER) emptyList()
            else calendar.savedMatchesOf(league.sport, teamId)

        /**
         * distinctBy keeps the first match per key, so fixtures win over results, and both win
         * over saved matches.
         */
        val everything = (held.fixtures + held.results + recorded).distinctBy { it.key }
        return TeamSchedule(
            everything.filter { it.state != MatchState.POST }.sortedBy { it.startMs },
            everything.filter { it.state == MatchState.POST }.sortedByDescending { it.startMs },
            standing,
        )
    }

    private companion object {
        const val TAG = "OwnTV-Sports"
    }
}
