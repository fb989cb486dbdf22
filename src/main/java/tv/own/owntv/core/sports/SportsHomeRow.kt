package tv.own.owntv.core.sports

import tv.own.owntv.core.sports.model.Competitor
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState

/**
 * The sports row on the home screen: matches of followed teams and
 * followed leagues.
 *
 * Empty unless one of them is live or kicks off within [SOON_MS].
 */
object SportsHomeRow {

    /** How far ahead a kickoff qualifies. */
    const val SOON_MS = 60 * 60 * 1000L

    /** A pre-match entry whose start lies further back than this is treated as over. */
    private const val STALE_MS = 3 * 60 * 60 * 1000L

    const val MAX_CARDS = 12

    fun items(
        board: SportsBoard,
        config: SportsConfig,
        followedLeagues: Set<String>,
        now: Long,
    ): List<Match> {
        val teamKeys = config.teams.map { it.key }.toSet()

        /** A match is mine when one of its competitors is a followed team. */
        fun mine(m: Match) = m.competitors.any { c ->
            FollowedTeam(m.sport, c.team.id, "").key in teamKeys
        }

        // Neither a followed team nor a followed league.
        fun unfollowed(m: Match) = !mine(m) && m.feed !in followedLeagues

        // A PRE match that started up to three hours ago still counts: with now at 10:00, a 07:01
        // start stays and a 06:59 start drops out.
        val live = board.matches.filter { m ->
            (m.state == MatchState.IN || (m.state == MatchState.PRE && m.startMs > now - STALE_MS)) &&
                !unfollowed(m)
        }
        // Show the row only when something is live or starting soon.
        val showing = live.any { m -> m.state == MatchState.IN || m.startMs - now <= SOON_MS }
        // One qualifying match shows the whole row, so later kickoffs ride along with it.
        if (!showing) return emptyList()

        // False sorts before true, so live matches and followed teams come first; the cut to
        // MAX_CARDS drops only the tail.
        return live
            // Live first, then followed teams, then by start time.
            .sortedWith(
                compareBy(
                    { it.state != MatchState.IN },
                    { !mine(it) },
                    Match::startMs,
                ),
            )
            .take(MAX_CARDS)
    }
}
