/*
 * Exercises the sports section through the view models and alert classes that Koin builds, with a
 * local feed server and an in-memory Room database behind them. Each test first writes the active
 * profile's sports config, then calls view model or alert methods and polls with until, up to a
 * time limit, for state flows, the settings store or the alarm manager shadow to show the expected
 * result. The fields start Koin once per test instance, passing the server's base URL as the
 * sportsBaseUrl property and adding the database as a single. close cancels every view model scope
 * and resets the global alert flag before it stops Koin, the database and the server.
 */
package tv.own.owntv.features.sports

import android.app.AlarmManager
import android.content.Intent
import tv.own.owntv.until
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.sports.SportsFeedServer
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sports.FollowedTeam
import tv.own.owntv.core.sports.MatchAlertHost
import tv.own.owntv.core.sports.MatchAlertScheduler
import tv.own.owntv.core.sports.SportsAlertsSetup
import tv.own.owntv.core.sports.SportsBoard
import tv.own.owntv.core.sports.SportsCatalog
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.SportsTeams
import tv.own.owntv.core.sports.SportsMemory
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.Sport
import tv.own.owntv.di.allModules
import tv.own.owntv.drainStores

/** The sports section through its view models as Koin builds them, the feed stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class SportsSectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = SportsFeedServer(0, File("stubs/standin/sports/feed.tsv"), 600)
    private val db = Room.inMemoryDatabaseBuilder(app, OwnTVDatabase::class.java).allowMainThreadQueries().build()
    /**
     * Koin starts when the fields are initialised, so each test instance needs the matching
     * stopKoin in close before the next one can start.
     */
    private val koin = startKoin {
        androidContext(app)
        properties(mapOf("sportsBaseUrl" to server.baseUrl()))
        modules(allModules + module { single { db } })
    }.koin
    private val settings = koin.get<SettingsRepository>()
    /**
     * No lifecycle owner clears these view models, so they are kept here and close cancels their
     * scopes, ending the collectors launched on them.
     */
    private val models = mutableListOf<ViewModel>()
    private val eng = "soccer/eng.1"

    @After
    fun close() {
        models.forEach { it.viewModelScope.cancel() }
        // Two tests set this global flag to true; resetting it keeps the next test from inheriting
        // that value.
        MatchAlertHost.backgroundAllowed = false
        drainStores()
        stopKoin(); db.close(); server.stop()
    }

    /** The hub's view model, its state kept hot; the settings store outlives a test, so the config starts over. */
    private fun hub(config: SportsConfig): SportsViewModel {
        runBlocking {
            settings.setActiveProfile(1L)
            settings.updateSportsConfig(1L) { config }
        }
        // The empty collectors keep hub and matchPage subscribed, so their value keeps updating
        // while the tests read it.
        return koin.get<SportsViewModel>().also { vm ->
            models += vm
            vm.viewModelScope.launch { vm.hub.collect {} }
            vm.viewModelScope.launch { vm.matchPage.collect {} }
        }
    }

    /**
     * Rebuilds the board, then waits up to 1000 ms for a match with this id among today's or
     * tomorrow's matches in any league; if it never appears, until fails the test.
     */
    private fun match(vm: SportsViewModel, id: String): Match {
        vm.rebuild()
        // A lambda rather than a value, so each poll reads the latest hub state.
        val board = { vm.hub.value.board.let { it.today.values.flatten() + it.tomorrow.values.flatten() } }
        until(1000) { board().any { it.id == id } }
        return board().first { it.id == id }
    }

    @Test
    fun followsALeagueAndATeamAndShowsTheDaysScoreboard() {
        val vm = hub(SportsConfig())
        vm.toggleLeague(eng)
        vm.toggleTeam(FollowedTeam(Sport.SOCCER, "359", "Arsenal"))
        // The toggles reach the config only after the settings store updates, so the test waits
        // for both changes before checking them.
        until(1000) { vm.hub.value.config.leagues == listOf(eng) && vm.hub.value.config.teams.size == 1 }
        // Following one soccer league and one soccer team yields a single followed sport.
        assertEquals(listOf(Sport.SOCCER), vm.followedSports(vm.hub.value.config))

        val live = match(vm, "703")
        assertTrue(live.isLive)
        assertTrue(vm.hub.value.board.today.getValue(eng).any { it.id == "703" })
        vm.openLeague(eng)
        // leaguePage is collected only after openLeague, so its table loads for eng.
        vm.viewModelScope.launch { vm.leaguePage.collect {} }
        until(1000) { vm.leaguePage.value?.table != null }
        assertEquals("Arsenal", vm.leaguePage.value!!.table!!.groups[0].rows[0].team.name)
    }

    @Test
    fun findsTheMatchsChannelInThePlaylistGuideAndRemembersTheChoice() {
        val vm = hub(SportsConfig(leagues = listOf(eng)))
        val channel = runBlocking {
            val source = koin.get<SourceRepository>().addSource(SourceEntity(name = "P", type = SourceType.M3U, url = "http://127.0.0.1/p.m3u"), 1L)
            db.channelDao().insertAll(listOf(ChannelEntity(sourceId = source, name = "Sky Sports Premier League", streamUrl = "http://127.0.0.1/1.ts", epgChannelId = "skypl")))
            val now = System.currentTimeMillis()
            db.epgDao().upsertProgrammes(listOf(EpgProgrammeEntity(sourceId = source, epgChannelId = "skypl", startMs = now - 3_600_000, stopMs = now + 3_600_000, title = "Live: Chelsea vs Liverpool")))
            // The single channel saved here gives the id that the search, the remembered choice
            // and the last played channel are checked against.
            db.channelDao().snapshotAll(listOf(source), 10).single()
        }
        val live = match(vm, "703")
        vm.open(live)
        vm.findChannels()
        // The search runs asynchronously, so the test waits until it reports Found with at least
        // one option.
        until(1000) { (vm.matchPage.value?.search as? ChannelSearch.Found)?.options?.isNotEmpty() == true }
        val page = vm.matchPage.value!!
        assertEquals(listOf(channel.id), page.list.shown.map { it.channel.id })
        assertEquals(listOf(channel.id), runBlocking { vm.channelsFound(live) }.map { it.channel.id })

        vm.rememberChannel(live, channel)
        // The remembered channel is stored in the sports config, so it is read back through
        // SportsMemory from the active config.
        until(1000) { SportsMemory.rememberedFor(runBlocking { settings.activeSportsConfig.first() }, live) != null }
        vm.playedFrom(live, page.list.shown, channel)
        assertEquals(channel.id, vm.getLastPlayedChannelId())
        assertEquals(live, koin.get<SportsPlayback>().session.value?.match)
    }

    @Test
    fun remindsOfAMatchOnItsChannelOrThroughAnExactAlarm() {
        hub(SportsConfig(leagues = listOf(eng)))
        val fixtures = runBlocking { koin.get<SportsTeams>().schedule(SportsCatalog.league(eng)!!, "359", SportsBoard()).fixtures }
        // Chooses a fixture more than an hour away, so a reminder 15 minutes before it is still in
        // the future when it is armed.
        val upcoming = fixtures.first { it.startMs > System.currentTimeMillis() + 3_600_000 }
        val alerts = koin.get<SportsAlertsSetup>()
        // The UI says whether background work is allowed; alarms are armed only then.
        MatchAlertHost.backgroundAllowed = false
        // With background work disallowed, remind returns false.
        assertTrue(!runBlocking { alerts.remind(1L, upcoming, emptyList(), 15) })
        MatchAlertHost.backgroundAllowed = true
        assertTrue(runBlocking { alerts.remind(1L, upcoming, emptyList(), 15) })
        val state = runBlocking { koin.get<MatchAlertScheduler>().state() }
        assertTrue(upcoming.key in state.reminders)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // The alarm fires the lead time before kickoff; 15 minutes is 15 × 60,000 = 900,000 ms, so
        // a 20:00 kickoff gives a 19:45 trigger.
        assertEquals(upcoming.startMs - 15 * 60_000L, alarm.triggerAtTime)
    }

    @Test
    fun aBootReArmsTheMatchAlarmsThroughTheManifestsReceiver() {
        hub(SportsConfig(leagues = listOf(eng)))
        val fixtures = runBlocking { koin.get<SportsTeams>().schedule(SportsCatalog.league(eng)!!, "359", SportsBoard()).fixtures }
        MatchAlertHost.backgroundAllowed = true
        assertTrue(runBlocking { koin.get<SportsAlertsSetup>().remind(1L, fixtures.first { it.startMs > System.currentTimeMillis() + 3_600_000 }, emptyList(), 15) })
        val alarms = app.getSystemService(AlarmManager::class.java)!!
        // The trigger times are recorded so the alarms re-armed after the boot can be compared
        // with them.
        val armed = shadowOf(alarms).scheduledAlarms.map { it.triggerAtTime }
        assertTrue(armed.isNotEmpty())
        // A reboot leaves no alarm behind.
        shadowOf(alarms).scheduledAlarms.forEach { alarms.cancel(it.operation!!) }
        assertTrue(shadowOf(alarms).scheduledAlarms.isEmpty())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The boot broadcast must bring back the same trigger times, in the same order, as were
        // armed before.
        until(1000) { shadowOf(alarms).scheduledAlarms.map { it.triggerAtTime } == armed }
    }

    @Test
    fun settingsSearchTeamsInFollowedLeaguesAndHideTheMenuEntry() {
        runBlocking { settings.setActiveProfile(1L); settings.updateSportsConfig(1L) { SportsConfig(leagues = listOf(eng)) } }
        val vm = koin.get<SportsSettingsViewModel>().also { models += it }
        vm.viewModelScope.launch { vm.config.collect {} }
        until(1000) { vm.config.value.leagues == listOf(eng) }
        // A partial name is enough: "arse" finds team 359 in the followed league.
        val found = runBlocking { vm.searchTeams("arse") }
        assertEquals(listOf("359"), found.map { it.id })
        vm.toggleTeam(found.single())
        vm.setShownInMenu(false)
        // Both writes go through the settings store, so the test waits until the followed team and
        // the hidden menu entry have both been saved.
        until(1000) { runBlocking { settings.activeSportsConfig.first().teams.size == 1 && "SPORTS" in settings.navMenuHidden.first() } }
        vm.setShownInMenu(true)
        until(1000) { runBlocking { "SPORTS" !in settings.navMenuHidden.first() } }
    }

    @Test
    fun aLeagueFollowedAfterASearchHasItsTeamsFound() {
        runBlocking { settings.setActiveProfile(1L); settings.updateSportsConfig(1L) { SportsConfig() } }
        val vm = koin.get<SportsSettingsViewModel>().also { models += it }
        vm.viewModelScope.launch { vm.config.collect {} }
        // Team search covers only followed leagues, so with none followed it finds nothing.
        assertTrue(runBlocking { vm.searchTeams("arse") }.isEmpty())
        vm.toggleLeague(eng)
        until(1000) { vm.config.value.leagues == listOf(eng) }
        // After eng is followed, the same query finds the team, so the search scope follows the
        // current config.
        assertEquals(listOf("359"), runBlocking { vm.searchTeams("arse") }.map { it.id })
    }
}
