package tv.own.owntv.features.sports

import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.StandingsTable

/**
 * table may be null, so the page must work without standings.
 */
data class LeaguePageState(
    val leagueKey: String,
    val table: StandingsTable?,
    val matches: List<Match>,
    val config: SportsConfig,
)
