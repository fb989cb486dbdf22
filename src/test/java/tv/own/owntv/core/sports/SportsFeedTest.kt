/*
 * Runs the sports code against a sports feed server on loopback. One source object is built
 * directly on the server for the request, alert-diff and gate checks. A Koin container of the
 * core, network and sports modules, pointed at the same server through the sportsBaseUrl property,
 * supplies the repository, calendar, teams and alert scheduler for the other tests. Several tests
 * build their own SportsRepository with an injected source, clock or engine, drive its rebuild and
 * refresh loop, and then wait on its board flow. The alert tests follow the path from a rebuilt
 * board to an exact alarm, then to WorkManager work, and finally to a posted notification, using
 * Robolectric shadows.
 */
package tv.own.owntv.core.sports

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.shadows.ShadowNetworkCapabilities
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.own.owntv.core.sync.work.KoinWorkerFactory
import tv.own.owntv.until
import java.io.File
import java.time.YearMonth
import java.util.concurrent.atomic.AtomicLong
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import org.junit.Assert.assertSame
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.sports.SportsFeedServer
import tv.own.owntv.core.di.AutoRebuildFlow
import tv.own.owntv.core.di.FollowedLeaguesFlow
import tv.own.owntv.core.di.LiveRefreshSecondsFlow
import tv.own.owntv.core.di.coreModule
import tv.own.owntv.core.network.networkModule
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sports.model.MatchState
import tv.own.owntv.core.sports.model.League

/** The sports jobs against the feed stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class SportsFeedTest {

    private val server = SportsFeedServer(0, File("stubs/standin/sports/feed.tsv"), 600)
    /**
     * Both base URLs the source takes point at the same server.
     */
    private val source = EspnSportsSource(OkHttpClient(), server.baseUrl(), server.baseUrl())
    /**
     * league returns a nullable value, so the !! stops construction at once if the catalog has no
     * entry for this key.
     */
    private val eng = SportsCatalog.league("soccer/eng.1")!!
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a lambda, so each call reads the notifications posted up to that moment.
     */
    private val posted = { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications }

    @After fun stop() {
        // backgroundAllowed lives on an object, so it outlives this test instance and is cleared
        // after each test.
        MatchAlertHost.backgroundAllowed = false
        stopKoin()
        server.stop()
    }

    /** The app's own joining: settings, network and sports Koin modules, the feed pointed at the stand-in. */
    private fun koin(): Koin {
        // Builds the app's own container each time it is called. The sportsBaseUrl property points
        // the sports module's feed at this test's server, and stop() tears the container down
        // after the test.
        val koin = startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            properties(mapOf("sportsBaseUrl" to server.baseUrl()))
            modules(coreModule, networkModule, sportsModule)
        }.koin
        val settings = koin.get<SettingsRepository>()
        runBlocking {
            // The settings store outlives a test in this JVM: no proxy left from another one.
            settings.saveProxy(false, "", 0, "", "")
            // Follows the test league, tennis/atp and one team of the test league on the active
            // profile. The rebuild, schedule and alert tests read these settings back.
            settings.updateSportsConfig(settings.activeProfileIdNow()) {
                it.copy(leagues = listOf(eng.key, "tennis/atp"), teams = listOf(FollowedTeam(eng.sport, "359", "Arsenal")))
            }
        }
        return koin
    }

    @Test
    fun aCancelledRequestLetsGoBeforeTheCallTimeout() = runBlocking {
        // The socket is bound but never accepted on. The OS still completes the connection, but no
        // response ever arrives, so the scoreboard call keeps waiting.
        java.net.ServerSocket(0).use { silent ->
            val url = "http://127.0.0.1:${silent.localPort}"
            val feed = EspnSportsSource(OkHttpClient(), url, url)
            val started = System.currentTimeMillis()
            // The call runs on Default so that its wait does not hold the runBlocking thread,
            // which must stay free to cancel it.
            val request = launch(Dispatchers.Default) { feed.scoreboard(eng) }
            delay(300)
            request.cancel()
            // join returns only after the call has given up. Finishing within 5 s of the start
            // shows that cancelling ended the request rather than the request waiting out a call
            // timeout.
            request.join()
            assertTrue(System.currentTimeMillis() - started < 5_000)
        }
    }

    @Test
    fun followedLeaguesRebuildScoresSummariesTablesAndRankings() = runBlocking {
        val repo = koin().get<SportsRepository>()
        // rebuild only starts the work, so the test waits on the board until rebuiltAt is set.
        repo.rebuild()
        val board = withTimeout(10_000) { repo.board.first { it.rebuiltAt != null } }
        assertEquals(setOf(eng.key, "tennis/atp"), board.builtFor)
        // single also asserts that the league has exactly one match in progress today. Its key is
        // then used to look up the summary built for it.
        val live = board.today.getValue(eng.key).single { it.state == MatchState.IN }
        val summary = board.summaries.getValue(live.key)
        assertTrue(summary.timeline.isNotEmpty() && summary.lineups.size == 2 && summary.form.isNotEmpty())
        assertEquals("Arsenal", board.standings.getValue(eng.key).groups[0].rows[0].team.name)
        assertEquals("Jannik Sinner", board.rankings.getValue("tennis/atp").groups[0].rows[0].team.name)
    }

    @Test
    fun aRebuildKeepsTheLastTableOfALeagueWhoseTableFailsToLoad() = runBlocking {
        val koin = koin()
        val config = koin.get<SettingsRepository>().activeSportsConfig
        var tablesDown = false
        // Delegates every call to the real source except standings, which throws once tablesDown
        // is set. As a result, only the table fetch fails on the second rebuild.
        val flaky = object : SportsSource by source {
            override suspend fun standings(league: League) = if (tablesDown) throw java.io.IOException("down") else source.standings(league)
        }
        // Built by hand so the flaky source can be injected. The other dependency comes from the
        // container, and the file path under filesDir is unique to this test. The SupervisorJob
        // keeps one failing child from cancelling its siblings.
        val repo = SportsRepository(
            flaky, koin.get(), FollowedLeaguesFlow(config), LiveRefreshSecondsFlow(config), AutoRebuildFlow(config),
            File(app.filesDir, "kept-table"), CoroutineScope(SupervisorJob() + Dispatchers.Default),
        )
        // runRebuild is awaited here, unlike rebuild, so board.value already holds the result on
        // the next line.
        repo.runRebuild()
        val table = repo.board.value.standings.getValue(eng.key)
        tablesDown = true
        repo.runRebuild()
        // assertSame checks that the failed fetch leaves the very table object from the first
        // rebuild in place, not an equal copy.
        assertSame(table, repo.board.value.standings[eng.key])
    }

    @Test
    fun aPaneStartsNoSecondEngineWhereOneWasStarted() = runBlocking {
        val koin = koin()
        val config = koin.get<SettingsRepository>().activeSportsConfig
        val repo = SportsRepository(
            koin.get(), koin.get(), FollowedLeaguesFlow(config), LiveRefreshSecondsFlow(config), AutoRebuildFlow(config),
            File(app.filesDir, "one-engine"), CoroutineScope(SupervisorJob() + Dispatchers.Default),
        )
        // The job is completed up front. After 500 ms of Hub demand, repo.engine must still be
        // this instance, so observe does not start another engine in its place even though this
        // one is no longer active.
        val started = Job().apply { complete() }
        repo.engine = started
        val hub = launch(Dispatchers.Default) { repo.observe(Demand.Hub).collect {} }
        delay(500)
        assertSame(started, repo.engine)
        hub.cancel()
    }

    @Test
    fun theEngineReadsALiveScoreboardAgainAtTheLiveCadence() = runBlocking {
        val koin = koin()
        // The repository reads time through clock, so moving this counter by hand moves the
        // engine's notion of now.
        val now = AtomicLong(System.currentTimeMillis())
        val config = koin.get<SettingsRepository>().activeSportsConfig
        val repo = SportsRepository(
            koin.get(), koin.get(), FollowedLeaguesFlow(config), LiveRefreshSecondsFlow(config), AutoRebuildFlow(config),
            File(app.filesDir, "live-cadence"), CoroutineScope(SupervisorJob() + Dispatchers.Default), clock = now::get,
        )
        // Returns the competitors' scores of match 703 in the test league, or null while the board
        // does not have that match yet.
        val score = { b: SportsBoard -> b.today[eng.key]?.singleOrNull { it.id == "703" }?.competitors?.map { it.score } }
        // Collecting Hub demand keeps the engine running for the length of the test, and
        // cancelling the collector ends that demand.
        val hub = launch(Dispatchers.Default) { repo.observe(Demand.Hub).collect {} }
        repo.rebuild()
        val first = withTimeout(10_000) { repo.board.first { score(it) != null } }
        // Past the 30 s cadence on the engine's clock: its next pass reads the scoreboard, which has scored since.
        now.addAndGet(31_000)
        // wake asks the engine to run a pass now rather than sleeping until its planned time.
        repo.wake.trySend(Unit)
        // Done once a score is read that differs from the first one.
        withTimeout(10_000) { repo.board.first { score(it).let { s -> s != null && s != score(first) } } }
        hub.cancel()
    }

    @Test
    fun monthCalendarAndFollowedTeamSchedule() = runBlocking {
        val koin = koin()
        // The month is taken in a fixed zone, so the test does not depend on the machine's time
        // zone.
        val ny = ZoneId.of("America/New_York")
        val month = withTimeout(10_000) {
            // Skips emissions until the calendar is Ready and has at least one day.
            koin.get<SportsCalendar>().month(setOf(eng.key), YearMonth.now(ny)).first { it.status == CalendarStatus.Ready && it.days.isNotEmpty() }
        }
        assertTrue(month.days.values.flatten().any { it.id == "703" })
        val team = koin.get<SettingsRepository>().activeSportsConfig.first().teams.single()
        // With an empty board passed in, the fixtures and results checked below come from the
        // schedule the feed serves for this team.
        val arsenal = koin.get<SportsTeams>().schedule(eng, team.id, SportsBoard())
        assertEquals(setOf("704", "705"), arsenal.fixtures.map { it.id }.toSet())
        assertEquals(listOf("701"), arsenal.results.map { it.id })
    }

    @Test
    fun liveScoreChangeRaisesAGoalAlertForAFollowedLeague() = runBlocking {
        val first = source.scoreboard(eng).single { it.id == "703" }
        // Two reads of the same match: the server's score for 703 has moved between them, so the
        // diff finds a goal.
        val second = source.scoreboard(eng).single { it.id == "703" }
        val config = SportsConfig(leagues = listOf(eng.key), alerts = GoalAlerts(enabled = true, followedLeagues = true))
        assertTrue(MatchAlertDiff.wants(config, config.followedLeagues(), second))
        // The earlier read is reduced to a snapshot and compared with the later match, limited to
        // the alert kinds the config enables.
        val alerts = MatchAlertDiff.diff(AlertSnapshot.of(first), second, config.alerts.kinds)
        assertEquals(MatchAlert.Kind.GOAL, alerts.single().kind)
        assertNotEquals(null, alerts.single().player)
    }

    /** Alerts on for the followed league; the board's start starts the following and the live match gets its alarm. */
    private fun followTheLiveMatch(): Pair<MatchAlertScheduler, String> {
        val koin = koin()
        // Clears both of WorkManagerImpl's static instances by reflection, so that initialize
        // below installs a fresh one using KoinWorkerFactory. Calling initialize while an instance
        // is already set would throw.
        for (field in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        WorkManagerImpl.initialize(app, Configuration.Builder().setWorkerFactory(KoinWorkerFactory()).build())
        // Granted so that the app's notification posts are not blocked by the runtime permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val settings = koin.get<SettingsRepository>()
        runBlocking {
            // Turns on goal alerts for the followed leagues, including when the app is closed and
            // the live card.
            settings.updateSportsConfig(settings.activeProfileIdNow()) {
                it.copy(alerts = GoalAlerts(enabled = true, whenClosed = true, followedLeagues = true, liveCard = true))
            }
        }
        koin.get<SportsRepository>().rebuild()
        val scheduler = koin.get<MatchAlertScheduler>()
        // The scheduler starts watching match 703 only after the rebuilt board reaches it.
        until(1000) { runBlocking { scheduler.state().watched.values.any { it.id == "703" } } }
        // The watched key ends in the match id. The same key names the match's alarm URI and its
        // unique work.
        val key = runBlocking { scheduler.state().watched.keys.single { it.endsWith("#703") } }
        fireCheck(key)
        return scheduler to key
    }

    /** Fires the match's armed alarm and waits for the check it starts to run. */
    private fun fireCheck(key: String) {
        // Finds the scheduled alarm whose pending intent carries this match's alert URI.
        val alarm = { shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .firstOrNull { shadowOf(it.operation!!).savedIntent.data.toString() == MatchAlertScheduler.alertUri(key) } }
        until(1000) { alarm() != null }
        // The check runs as unique work named after the key. Ids taken before sending tell a new
        // run apart from earlier ones.
        val runs = { androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("owntv-sports-alert-$key").get() }
        val before = runs().map { it.id }
        // Sending the pending intent does what the alarm would do when it goes off.
        alarm()!!.operation!!.send()
        // The check needs the network: the device reports one to every listener.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Capabilities with internet and validated are sent to every registered callback on each
        // poll. This way, a network listener that registers late still hears that the device is
        // online.
        val online = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        until(1000) {
            shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, online) }
            // Done once a run that was not there before has finished.
            runs().any { it.id !in before && it.state.isFinished }
        }
    }

    @Test
    fun alertsFollowTheBoardThroughAnExactAlarmTheReceiverAndTheWorker() {
        val key = followTheLiveMatch().second
        // On timeout, rethrows with the work states and the titles posted so far, which shows
        // where the chain stopped.
        try { until(1000) { posted().any { it.extras.getString(Notification.EXTRA_TITLE).orEmpty().contains("Chelsea") } } } catch (e: AssertionError) {
            throw AssertionError(androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("owntv-sports-alert-" + key).get().toString() + posted().map { it.extras.getString(Notification.EXTRA_TITLE) })
        }
    }

    @Test
    fun theLiveCardShowsTheFollowedMatchsScoreUntilItsStopUpdates() {
        val (scheduler, key) = followTheLiveMatch()
        // The live card is the single notification on the live channel, or null when there is
        // none.
        val card = { posted().singleOrNull { it.channelId == MatchNotifications.CHANNEL_LIVE } }
        until(1000) { card() != null && runBlocking { key in scheduler.state().seen } }
        val match = runBlocking { scheduler.state().watched.getValue(key) }
        // The card's title must equal the score line formatted for the watched match.
        assertEquals(MatchNotifications.scoreLine(app, match), card()!!.extras.getString(Notification.EXTRA_TITLE))
        // Stop updates reaches the receiver: the card goes, and the next check posts it no more.
        card()!!.actions[1].actionIntent.send()
        until(1000) { card() == null && runBlocking { key in scheduler.state().stopped } }
        // A further check after stopping must not post the card again.
        fireCheck(key)
        assertEquals(null, card())
    }

    @Test
    fun gatePausesEveryCallAfterARateLimit() = runBlocking {
        // Built with 1 where the shared server uses 600, so the second scoreboard call gets a 429.
        val limited = SportsFeedServer(0, File("stubs/standin/sports/feed.tsv"), 1)
        val feed = EspnSportsSource(OkHttpClient(), limited.baseUrl(), limited.baseUrl())
        // Every call goes through one gate, so a 429 seen by one call pauses all later ones.
        val gate = SportsGate(SportsRefreshPolicy())
        try {
            gate.call { feed.scoreboard(eng) }
            // The 429 surfaces as a SportsHttpException carrying the status code.
            val code = runCatching { gate.call { feed.scoreboard(eng) } }.exceptionOrNull() as SportsHttpException
            assertEquals(429, code.code)
            assertTrue(gate.paused())
            // While paused, the gate throws SportsPausedException without running the block, so
            // fail is never reached.
            val paused = runCatching { gate.call<Unit> { fail("a paused gate must not call") } }.exceptionOrNull()
            assertTrue(paused is SportsPausedException)
        } finally {
            limited.stop()
        }
    }
}
