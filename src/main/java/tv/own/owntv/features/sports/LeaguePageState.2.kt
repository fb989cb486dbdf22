package tv.own.owntv.features.sports

import tv.own.owntv.core.sports.SportsBoard
import tv.own.owntv.core.sports.SportsConfig

suspend fun leaguePageState(
    board: SportsBoard,
    config: SportsConfig,
    key: String
): LeaguePageState {
    val today = board.today[key].orEmpty()
    val tomorrow = board.tomorrow[key].orEmpty()
    // Today's list comes first, so distinctBy keeps today's entry when a match appears on both
    // days.
    val matches = (today + tomorrow).distinctBy { it.key }.sortedBy { it.startMs }
    // An unknown key gives no matches and null standings rather than failing.
    return LeaguePageState(key, board.standings[key], matches, config)
}
