/*
 * Declares the suspending fetches a sports data provider implements, each keyed by a League or a
 * Match. rebuildBoards calls scoreboard with null for today and a date for tomorrow.
 */
package tv.own.owntv.core.sports

import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONException
import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchSummary
import tv.own.owntv.core.sports.model.Ranking
import tv.own.owntv.core.sports.model.StandingsTable
import tv.own.owntv.core.sports.model.Team

/** Source of scoreboards, summaries, teams, schedules, standings and rankings for a league. */
interface SportsSource {
    suspend fun scoreboard(league: League, day: LocalDate? = null): List<Match>
    suspend fun summary(match: Match): MatchSummary
    /**
     * Only teams declares JSONException for Java callers, and the other methods declare no checked
     * exceptions.
     */
    @Throws(JSONException::class)
    suspend fun teams(league: League): List<Team>
    suspend fun teamSchedule(league: League, teamId: String, fixtures: Boolean): List<Match>
    suspend fun standings(league: League): StandingsTable
    /**
     * month and rankings return nullable results, so every caller must handle null.
     */
    suspend fun month(league: League, month: YearMonth): MonthBoard?
    suspend fun rankings(league: League): Ranking?
}
