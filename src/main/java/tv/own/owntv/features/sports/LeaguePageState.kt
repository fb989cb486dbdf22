/*
 * Builds a league page's data from a sports board: the league's standings and its today and
 * tomorrow matches as one list.
 */
package tv.own.owntv.features.sports

import tv.own.owntv.core.sports.SportsBoard
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.StandingsTable

data class LeaguePageState(
    val leagueKey: String,
    val table: StandingsTable?,
    val matches: List<Match>,
    val config: SportsConfig,
)

suspend fun leaguePageState(
    board: SportsBoard,
    config: SportsConfig,
    key: String
): LeaguePageState {
    val today = board.today[key].orEmpty()
    val tomorrow = board.tomorrow[key].orEmpty()
    /**
     * A match in both days' lists keeps only its today entry, and the result is ordered by start
     * time.
     */
    val matches = (today + tomorrow).distinctBy { it.key }.sortedBy { it.startMs }
    return LeaguePageState(key, board.standings[key], matches, config)
}
