package tv.own.owntv.core.sports

/**
 * Address of one feed, identified by league or match key.
 */
sealed interface Feed {
    /** Score board for a league; [tomorrow] selects the following day. */
    data class Scoreboard(val leagueKey: String, val tomorrow: Boolean = false) : Feed

    /** League standings. */
    data class Standings(val leagueKey: String) : Feed

    /** Team rankings. */
    data class Rankings(val leagueKey: String) : Feed

    /** One event's full detail. */
    data class Summary(val matchKey: String) : Feed
}
