package tv.own.owntv.core.sports

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONException

import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchSummary
import tv.own.owntv.core.sports.model.Ranking
import tv.own.owntv.core.sports.model.Sport
import tv.own.owntv.core.sports.model.StandingsTable
import tv.own.owntv.core.sports.model.Team

/**
 * [SportsSource] backed by ESPN's JSON endpoints.
 *
 * `site.api.espn.com/apis/site/v2/...` serves scoreboards, teams, schedules and summaries;
 * `site.web.api.espn.com/apis/v2/...` serves the cricket header feed.
 */
class EspnSportsSource(
    client: OkHttpClient,
    /** The feed's two hosts; a test or the start points both at the stand-in. */
    private val site: String = SITE,
    private val web: String = WEB,
) : SportsSource {

    /**
     * The derived client leaves the caller's client untouched. callTimeout bounds the whole call,
     * including the body read, to 10 seconds.
     */
    private val http: OkHttpClient = client.newBuilder()
        .callTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    override suspend fun scoreboard(league: League, day: LocalDate?): List<Match> {
        // BASIC_ISO_DATE gives yyyyMMdd, so 2024-03-05 becomes "20240305". A null day sends no
        // dates parameter.
        val date = day?.format(DateTimeFormatter.BASIC_ISO_DATE)

        if (league.sport == Sport.CRICKET) {
            // Cricket is read from the header feed instead of the league scoreboard.
            val dates = date?.let { "&dates=$it" }.orEmpty()
            // The query already starts with sport=, so dates joins with & here but with ? below.
            val json = get("$web/apis/v2/scoreboard/header?sport=cricket$dates")
            return EspnParser.cricketHeader(league, json)
        }

        val dates = date?.let { "?dates=$it" }.orEmpty()
        val json = get("$site/apis/site/v2/sports/${league.sport.path}/${league.slug}/scoreboard$dates")
        return EspnParser.scoreboard(league, json)
    }

    override suspend fun month(league: League, month: YearMonth): MonthBoard {
        require(league.sport != Sport.CRICKET) { "cricket has no month feed" }
        // For example, March 2024 requests dates=202403&limit=1000.
        val json = get(
            "$site/apis/site/v2/sports/${league.sport.path}/${league.slug}/scoreboard" +
                "?dates=${month.format(MONTH)}&limit=$MONTH_LIMIT",
        )
        return MonthBoard(EspnParser.scoreboard(league, json), EspnParser.seasonStart(json))
    }

    /**
     * Only tennis and racing have rankings. Every other sport throws IllegalArgumentException.
     */
    override suspend fun rankings(league: League): Ranking = when (league.sport) {
        Sport.TENNIS -> EspnParser.tennisRankings(
            league,
            get("$site/apis/site/v2/sports/tennis/${league.slug}/rankings"),
        )
        Sport.RACING -> EspnParser.racingStandings(
            league,
            get("$site/apis/v2/sports/racing/${league.slug}/standings"),
        )
        else -> throw IllegalArgumentException("no ranking")
    }

    override suspend fun teamSchedule(
        league: League,
        teamId: String,
        fixtures: Boolean,
    ): List<Match> {
        // Soccer schedules are requested under the "all" slug instead of the league's own slug.
        val slug = if (league.sport == Sport.SOCCER) "all" else league.slug
        // `?fixture=true` asks for upcoming events; without it the schedule's results are returned.
        val suffix = if (fixtures) "?fixture=true" else ""
        val json = get("$site/apis/site/v2/sports/${league.sport.path}/$slug/teams/$teamId/schedule$suffix")
        return EspnParser.teamSchedule(league.sport, json)
    }

    override suspend fun summary(match: Match): MatchSummary {
        val json = get("$site/apis/site/v2/sports/${match.sport.path}/${match.leagueSlug}/summary?event=${match.id}")
        return EspnParser.summary(match, json)
    }

    override suspend fun standings(league: League): StandingsTable {
        val json = get("$site/apis/v2/sports/${league.sport.path}/${league.slug}/standings")
        return EspnParser.standings(league, json)
    }

    @Throws(JSONException::class)
    override suspend fun teams(league: League): List<Team> {
        val json = get("$site/apis/site/v2/sports/${league.sport.path}/${league.slug}/teams")
        return EspnParser.teams(json)
    }

    /**
     * Runs the request on IO and returns the response body. Cancellation cancels the in-flight
     * call.
     */
    @OptIn(InternalCoroutinesApi::class)
    private suspend fun get(url: String): String = withContext(Dispatchers.IO) {
        val call = http.newCall(Request.Builder().url(url).build())
        // Blocking execute() does not react to coroutine cancellation by itself, so cancelling the
        // call is what releases the IO thread early instead of waiting out the 10 s call timeout.
        // The Java CancellationException matched here is the same type coroutines use for
        // cancellation.
        val registration = currentCoroutineContext()[Job]?.invokeOnCompletion(onCancelling = true) { cause ->
            if (cause is CancellationException) call.cancel()
        }
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) throw SportsHttpException(response.code)
                response.body.string()
            }
        } catch (e: java.io.IOException) {
            // A call cancelled by the handler above fails with an IOException; the coroutine's
            // cancellation is thrown in its place, so callers see a cancellation, not a failure.
            ensureActive()
            throw e
        } finally {
            // Removing the handler once the request is done keeps the job from holding a reference
            // to this call.
            registration?.dispose()
        }
    }

    companion object {
        const val WEB = "https://site.web.api.espn.com"
        const val SITE = "https://site.api.espn.com"
        const val TIMEOUT_SECONDS = 10L

        /** `dates=yyyyMM` requests the whole month. */
        val MONTH: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMM")

        /** Upper bound on events requested for one month. */
        const val MONTH_LIMIT = 1000
    }
}
