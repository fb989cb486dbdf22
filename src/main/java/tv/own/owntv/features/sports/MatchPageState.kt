/*
 * Assembles what a match page shows: the board's latest copy of the match, its summary and league
 * standings, the channel search state, and a watch list built from any channels found.
 */
package tv.own.owntv.features.sports

import java.util.Locale
import kotlin.Pair
import tv.own.owntv.core.sports.SportsBoard
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.WatchFilter
import tv.own.owntv.core.sports.WatchList
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchSummary
import tv.own.owntv.core.sports.model.StandingsTable

data class MatchPageState(
    val match: Match,
    val summary: MatchSummary?,
    val standings: StandingsTable?,
    val config: SportsConfig,
    val search: ChannelSearch,
    val list: WatchList,
    val filter: WatchFilter,
    val playlists: List<Pair<Long, String>>,
    val preferredLanguages: List<String>,
) {
    val hasPlaylist: Boolean get() = playlists.isNotEmpty()
}

suspend fun matchPageState(
    board: SportsBoard,
    config: SportsConfig,
    search: ChannelSearch,
    selectedFilter: WatchFilter?,
    lists: List<Pair<Long, String>>,
    match: Match,
    leagueKey: String?
): MatchPageState {
    val language = Locale.getDefault().language
    // A passed filter wins; otherwise one is derived from config, the device language and the
    // playlist ids.
    val filter = selectedFilter ?: WatchFilter.from(config, language, lists.map { it.first })
    val order = config.preferredLanguages(language).toList()
    // Only a Found search supplies channel options; every other state passes none.
    val options = (search as? ChannelSearch.Found)?.options.orEmpty()
    return MatchPageState(
        board.match(match.key) ?: match,
        board.summaries[match.key],
        leagueKey?.let { board.standings[it] },
        config,
        search,
        WatchList.of(options, filter, order, order.toSet()),
        filter,
        lists,
        order
    )
}
