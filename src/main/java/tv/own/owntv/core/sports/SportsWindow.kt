package tv.own.owntv.core.sports

import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState
import tv.own.owntv.core.sports.model.Sport

/**
 * The shared time window deciding which matches stay visible, plus the checks for
 * which leagues and matches get tables, rankings and details.
 */
object SportsWindow {
    /** Span after kickoff that counts as the match being played. */
    const val LENGTH_MS: Long = 3L * 3_600_000L

    /** How long an ended match lingers before it is dropped. */
    const val KEEP_AFTER_END_MS: Long = 12L * 3_600_000L

    /** How far ahead fixtures are kept. */
    const val AHEAD_MS: Long = 36L * 3_600_000L

    /**
     * Whether [m] is kept at [now]: anything in play, fixtures kicking off within
     * [AHEAD_MS], and matches until [KEEP_AFTER_END_MS] after the [LENGTH_MS] window.
     * POSTPONED / CANCELLED are never kept.
     */
    fun keeps(m: Match, now: Long): Boolean = when (m.state) {
        MatchState.IN -> true
        // A PRE match is kept from 36 h before kickoff until 15 h after it, so a fixture whose
        // state never advanced still drops out.
        MatchState.PRE -> m.startMs <= now + AHEAD_MS &&
            now < m.startMs + LENGTH_MS + KEEP_AFTER_END_MS
        // Kept until kickoff plus 15 h (3 h of play plus 12 h lingering), so a 20:00 kickoff stays
        // until 11:00 the next day.
        MatchState.POST -> now < m.startMs + LENGTH_MS + KEEP_AFTER_END_MS
        MatchState.POSTPONED, MatchState.CANCELLED -> false
    }

    /** [SportsBoard] pruned to the shared window: matches and their summaries. */
    fun prune(board: SportsBoard, now: Long): SportsBoard {
        // mapValues keeps every map key, so a key whose matches all drop out remains with an empty
        // list.
        val today = board.today.mapValues { (_, ms) -> ms.filter { keeps(it, now) } }
        val tomorrow = board.tomorrow.mapValues { (_, ms) -> ms.filter { keeps(it, now) } }
        // These are the keys of matches kept on either day. Summaries for any other match are
        // dropped below.
        val kept = (today.values + tomorrow.values).asSequence()
            .flatten()
            .mapTo(HashSet()) { it.key }
        return board.copy(
            today = today,
            tomorrow = tomorrow,
            summaries = board.summaries.filterKeys { it in kept },
        )
    }

    // Sports that never get a league table view.
    private val NO_TABLE = setOf(
        Sport.TENNIS, Sport.RACING, Sport.GOLF, Sport.MMA, Sport.CRICKET,
    )

    // Tennis leagues that get a ranking.
    private val RANKED_TOURS = setOf("tennis/atp", "tennis/wta")

    /** Whether a competition has standings to show as a table. */
    fun hasTable(league: League): Boolean =
        league.hasTable && league.sport !in NO_TABLE

    /** Whether a league gets a ranking: every racing league and the tennis tours. */
    fun hasRanking(league: League): Boolean = league.sport == Sport.RACING ||
        league.key in RANKED_TOURS

    /** Whether a match has details: exactly two competitors, none of them an athlete. */
    fun hasDetails(m: Match): Boolean = m.competitors.size == 2 &&
        m.competitors.none { it.team.isAthlete }
}
