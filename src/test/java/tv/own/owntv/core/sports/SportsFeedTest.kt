package tv.own.owntv.core.sports

import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sportsfeed.SportsFeedServer
import tv.own.owntv.core.di.FollowedLeaguesFlow
import tv.own.owntv.core.i18n.LocaleStore
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sports.model.MatchState

/** The sports jobs against the feed stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class SportsFeedTest {
    @get:Rule val dir = TemporaryFolder()

    private val server = SportsFeedServer(0, File("stubs/sportsfeed/feed.tsv"), 600)
    private val source = EspnSportsSource(OkHttpClient(), server.baseUrl(), server.baseUrl())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val eng = SportsCatalog.league("soccer/eng.1")!!

    @After fun stop() {
        scope.cancel()
        server.stop()
    }

    @Test
    fun rebuildFillsScoresSummariesTablesAndRankings() = runBlocking {
        val repo = SportsRepository(
            source, SportsRefreshPolicy(), flowOf(setOf(eng.key, "tennis/atp")), flowOf(30),
            flowOf(AutoRebuild.MANUAL), dir.root, scope,
        )
        repo.rebuild()
        val board = withTimeout(10_000) { repo.board.first { it.rebuiltAt != null } }
        val live = board.today.getValue(eng.key).single { it.state == MatchState.IN }
        val summary = board.summaries.getValue(live.key)
        assertTrue(summary.timeline.isNotEmpty() && summary.lineups.size == 2 && summary.form.isNotEmpty())
        assertEquals("Arsenal", board.standings.getValue(eng.key).groups[0].rows[0].team.name)
        assertEquals("Jannik Sinner", board.rankings.getValue("tennis/atp").groups[0].rows[0].team.name)
    }

    @Test
    fun monthCalendarAndTeamSchedule() = runBlocking {
        val gate = SportsGate(SportsRefreshPolicy())
        val ny = ZoneId.of("America/New_York")
        val calendar = SportsCalendar(source, gate, flowOf(SportsBoard()), flowOf(setOf(eng.key)), flowOf(7), dir.root, scope, zone = { ny })
        val month = withTimeout(10_000) {
            calendar.month(setOf(eng.key), YearMonth.now(ny)).first { it.status == CalendarStatus.Ready && it.days.isNotEmpty() }
        }
        assertTrue(month.fixtures().any { it.id == "703" })
        val arsenal = SportsTeams(source, gate, calendar).schedule(eng, "359", SportsBoard())
        assertEquals(setOf("704", "705"), arsenal.fixtures.map { it.id }.toSet())
        assertEquals(listOf("701"), arsenal.results.map { it.id })
    }

    @Test
    fun liveScoreChangeRaisesAGoalAlertForAFollowedLeague() = runBlocking {
        val first = source.scoreboard(eng).single { it.id == "703" }
        val second = source.scoreboard(eng).single { it.id == "703" }
        val config = SportsConfig(leagues = listOf(eng.key), alerts = GoalAlerts(enabled = true, followedLeagues = true))
        assertTrue(MatchAlertDiff.wants(config, config.followedLeagues(), second))
        val alerts = MatchAlertDiff.diff(AlertSnapshot.of(first), second, config.alerts.kinds)
        assertEquals(MatchAlert.Kind.GOAL, alerts.single().kind)
        assertNotEquals(null, alerts.single().player)
    }

    @Test
    fun followedLeaguesComeFromTheProfileSettings() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val settings = SettingsRepository(context, LocaleStore.from(context))
        settings.updateSportsConfig(settings.activeProfileIdNow()) { it.copy(leagues = listOf(eng.key), teams = listOf(FollowedTeam(eng.sport, "359", "Arsenal"))) }
        assertEquals(setOf(eng.key), FollowedLeaguesFlow(settings.activeSportsConfig).first())
        assertEquals("Arsenal", settings.activeSportsConfig.first().teams.single().name)
    }

    @Test
    fun gatePausesEveryCallAfterARateLimit() = runBlocking {
        val limited = SportsFeedServer(0, File("stubs/sportsfeed/feed.tsv"), 1)
        val feed = EspnSportsSource(OkHttpClient(), limited.baseUrl(), limited.baseUrl())
        val gate = SportsGate(SportsRefreshPolicy())
        try {
            gate.call { feed.scoreboard(eng) }
            val code = runCatching { gate.call { feed.scoreboard(eng) } }.exceptionOrNull() as SportsHttpException
            assertEquals(429, code.code)
            assertTrue(gate.paused())
            val paused = runCatching { gate.call<Unit> { fail("a paused gate must not call") } }.exceptionOrNull()
            assertTrue(paused is SportsPausedException)
        } finally {
            limited.stop()
        }
    }
}
