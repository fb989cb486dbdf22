package tv.own.owntv.features.sports

import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.WatchFilter
import tv.own.owntv.core.sports.WatchList
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchSummary
import tv.own.owntv.core.sports.model.StandingsTable

/**
 * summary and standings may be null, so the page must show without them.
 */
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
    /**
     * Recomputed from playlists on every read, so it never falls out of step with that list; an
     * empty list gives false.
     */
    val hasPlaylist: Boolean get() = playlists.isNotEmpty()
}
