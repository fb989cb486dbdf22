package tv.own.owntv.features.sports

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.unit.dp
import androidx.room.Room
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import tv.own.owntv.core.settings.StartupMode
import tv.own.owntv.core.sports.GoalAlerts
import tv.own.owntv.core.sports.MatchNotifications
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.sports.SportsFeedServer
import tv.own.owntv.MainActivity
import tv.own.owntv.R
import tv.own.owntv.click
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.SportsRepository
import tv.own.owntv.core.sports.model.Sport
import tv.own.owntv.di.allModules
import tv.own.owntv.drainStores
import tv.own.owntv.features.settings.SettingsScreen
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.texts
import tv.own.owntv.until

/** The sports section and its settings page drawn as the shell and the settings hub show them, on the feed stand-in. */
@RunWith(RobolectricTestRunner::class)
class SportsScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = SportsFeedServer(0, File("stubs/standin/sports/feed.tsv"), 600)
    private val db = Room.inMemoryDatabaseBuilder(app, OwnTVDatabase::class.java).allowMainThreadQueries().build()
    private val koin = startKoin {
        androidContext(app)
        properties(mapOf("sportsBaseUrl" to server.baseUrl()))
        modules(allModules + module { single { db } })
    }.koin
    private val settings = koin.get<SettingsRepository>()
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val activity = controller.get()
    private val eng = "soccer/eng.1"

    private var shell: ActivityController<MainActivity>? = null

    @After
    fun close() {
        controller.destroy()
        shell?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        runBlocking { settings.setStartupMode(1L, StartupMode.HOME) }
        drainStores()
        stopKoin(); db.close(); server.stop()
    }

    private fun config(c: SportsConfig) = runBlocking {
        settings.setActiveProfile(1L)
        settings.updateSportsConfig(1L) { c }
        settings.setNavMenuHidden(emptySet())
    }

    /** A channel whose guide carries today's live match, Chelsea v Liverpool. */
    private fun matchChannel() = runBlocking {
        val source = koin.get<SourceRepository>().addSource(SourceEntity(name = "P", type = SourceType.M3U, url = "http://127.0.0.1/p.m3u"), 1L)
        db.channelDao().insertAll(listOf(ChannelEntity(sourceId = source, name = "Sky Sports Premier League", streamUrl = "http://127.0.0.1/1.ts", epgChannelId = "skypl")))
        val now = System.currentTimeMillis()
        db.epgDao().upsertProgrammes(listOf(EpgProgrammeEntity(sourceId = source, epgChannelId = "skypl", startMs = now - 3_600_000, stopMs = now + 3_600_000, title = "Live: Chelsea vs Liverpool")))
    }

    /** Opens the live match's page on [screen] and waits for its channel there. */
    private fun findMatchChannel(screen: ComponentActivity) {
        // The board's row, not the guide's programme of the same match under "On now".
        val row = { t: String -> "Chelsea" in t && "Liverpool" in t && !t.startsWith("Live:") }
        until(1000) { texts(screen).any(row) }
        click(screen, texts(screen).first(row))
        // A live match's page may start the search itself; otherwise its first button does.
        val channel = "Sky Sports Premier League"
        until(1000) { texts(screen).let { "Find channels" in it || channel in it } }
        if ("Find channels" in texts(screen)) click(screen, "Find channels")
        try { until(1000) { channel in texts(screen) } } catch (e: AssertionError) { throw AssertionError(texts(screen).toString()) }
    }

    @Test
    fun theHubShowsTheDaysMatchAndItsPageFindsTheChannel() {
        config(SportsConfig(leagues = listOf(eng)))
        matchChannel()
        activity.setContent { SportsScreen({ _, _ -> }, {}, {}, {}, 0.dp) }
        koin.get<SportsRepository>().rebuild()
        findMatchChannel(activity)
    }

    @Test
    fun theHubsSportChipIsStillPickedWhenTheHubComesBackFromAMatch() {
        config(SportsConfig(leagues = listOf(eng, "cricket/all")))
        activity.setContent { SportsScreen({ _, _ -> }, {}, {}, {}, 0.dp) }
        koin.get<SportsRepository>().rebuild()
        until(1000) { texts(activity).any { "Mumbai Indians" in it } && texts(activity).any { "Chelsea" in it } }
        click(activity, texts(activity).first { it.endsWith("Soccer") })
        until(1000) { texts(activity).none { "Mumbai Indians" in it } }
        click(activity, texts(activity).first { "Chelsea" in it && "Liverpool" in it })
        until(1000) { "Calendar" !in texts(activity) }
        activity.onBackPressedDispatcher.onBackPressed()
        until(1000) { "Calendar" in texts(activity) && texts(activity).any { "Chelsea" in it } }
        assertTrue(texts(activity).none { "Mumbai Indians" in it })
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    fun aChannelPlayedFromAMatchCarriesItsLiveScoreLineOverThePlayer() {
        config(SportsConfig(leagues = listOf(eng)))
        matchChannel()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).also { shell = it }.get()
        koin.get<SportsRepository>().rebuild()
        until(1000) { "Sports" in texts(main) }
        click(main, "Sports")
        findMatchChannel(main)
        click(main, "Sky Sports Premier League")
        // The score line's clock and feed, which only the player's line shows.
        try { until(1000) { texts(main).any { it.endsWith("ESPN") } } } catch (e: AssertionError) { throw AssertionError(texts(main).toString()) }
    }

    @Test
    // Tall enough for the month's rows up to the live match, which late in New York's evening follows the day's 22:00 match.
    @Config(qualifiers = "h1200dp")
    fun theHubsCalendarAndLeagueCardsReachTheLeaguesLaterFixturesAndAMatchOpenedThereGoesBackToTheLeague() {
        config(SportsConfig(leagues = listOf(eng)))
        activity.setContent { SportsScreen({ _, _ -> }, {}, {}, {}, 0.dp) }
        koin.get<SportsRepository>().rebuild()
        until(1000) { "Calendar" in texts(activity) }
        // The month of the followed leagues, day by day: today's live match is in it.
        click(activity, "Calendar")
        until(1000) { "Previous month" in texts(activity) && texts(activity).any { "Chelsea" in it && "Liverpool" in it } }
        // A card per followed league: its leader and next match; OK opens the league, whose fixtures reach nine days on.
        click(activity, "Leagues")
        until(1000) { texts(activity).any { it.startsWith("Arsenal") } && texts(activity).any { it.startsWith("Next") } }
        click(activity, "Premier League")
        until(1000) { "Fixtures" in texts(activity) }
        click(activity, "Fixtures")
        until(1000) { "Chelsea v Manchester City" in texts(activity) }
        // A match opened from the league goes back to the league.
        click(activity, "Chelsea v Manchester City")
        until(1000) { "Fixtures" !in texts(activity) }
        activity.onBackPressedDispatcher.onBackPressed()
        until(1000) { "Fixtures" in texts(activity) }
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    fun aGoalInAFollowedMatchShowsTheInAppToastWhileAChannelPlays() {
        config(SportsConfig(leagues = listOf(eng), alerts = GoalAlerts(enabled = true, followedLeagues = true)))
        runBlocking {
            val source = koin.get<SourceRepository>().addSource(SourceEntity(name = "P", type = SourceType.M3U, url = "http://127.0.0.1/p.m3u"), 1L)
            db.channelDao().insertAll(listOf(ChannelEntity(sourceId = source, name = "News", streamUrl = "http://127.0.0.1/1.ts")))
            settings.setLastLiveChannelId(db.channelDao().snapshotAll(listOf(source), 10).single().id)
            settings.setStartupMode(1L, StartupMode.LAST_CHANNEL)
        }
        // The shell starts on the last channel; the board's live refresh reads the stand-in again, which scores.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).also { shell = it }.get()
        val goal = app.getString(R.string.sports_goal_toast)
        until(1000) { koin.get<OwnTVPlayer>().currentUrl != null }
        // The live cadence is 30 s at the least; each round takes 10 ms or more.
        try { until(6000) { goal in texts(main) } } catch (e: AssertionError) { throw AssertionError(texts(main).toString()) }
        assertTrue(texts(main).any { "Chelsea" in it })
        // OK, as the toast says, switches to the match: no channel here carries it, so the player closes for its page in Sports.
        val down = SystemClock.uptimeMillis()
        main.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        main.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        try { until(1000) { texts(main).let { goal !in it && "Play / pause" !in it && "Find channels" in it } } } catch (e: AssertionError) { throw AssertionError(texts(main).toString()) }
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    fun aMatchNotificationsTapOpensItsMatch() {
        config(SportsConfig(leagues = listOf(eng)))
        matchChannel()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).also { shell = it }.get()
        val sports = koin.get<SportsRepository>().apply { rebuild() }
        val match = { sports.board.value.matches.firstOrNull { it.title == "Chelsea v Liverpool" } }
        until(1000) { match() != null }
        // The notification's tap reaches the running app as a new intent, as Android hands it on.
        val stop = PendingIntent.getBroadcast(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        shell!!.newIntent(shadowOf(koin.get<MatchNotifications>().liveCard(match()!!, stop).contentIntent).savedIntent)
        // No channel is known to carry it until its page searches, so the page opens in Sports.
        try { until(1000) { texts(main).let { t -> "Find channels" in t && t.any { it.endsWith("Chelsea Stadium, London") } } } } catch (e: AssertionError) { throw AssertionError(texts(main).toString()) }
    }

    /** The settings hub on the test's activity, with its Sports page open (soccer the only sport). */
    private fun openSportsPageFromTheHub() {
        config(SportsConfig(sportOrder = listOf(Sport.SOCCER)))
        activity.setContent { SettingsScreen(onBack = {}) }
        until { "Sports" in texts(activity) }
        click(activity, "Sports")
        until { "Show in menu" in texts(activity) }
    }

    @Test
    fun theSettingsHubsSportsPageFollowsALeagueAndHidesTheMenuEntry() {
        openSportsPageFromTheHub()
        click(activity, "Leagues")
        until { "Premier League" in texts(activity) }
        // A league the catalogue added lately is marked new.
        val rows = texts(activity)
        assertEquals(listOf("GB", "GB · New"), listOf("Premier League", "League One").map { rows[rows.indexOf(it) + 1] })
        click(activity, "Premier League")
        until { runBlocking { settings.activeSportsConfig.first().leagues } == listOf(eng) }

        activity.onBackPressedDispatcher.onBackPressed()
        until { "Show in menu" in texts(activity) }
        click(activity, "Show in menu")
        until { runBlocking { "SPORTS" in settings.navMenuHidden.first() } }
        assertEquals(listOf(eng), runBlocking { settings.activeSportsConfig.first().leagues })
    }

    @Test
    fun turningGoalAlertsOnInTheSportsPageAsksForTheNotificationPermission() {
        openSportsPageFromTheHub()
        // The app's activity stands behind Settings, as it does when Settings is open; notifications are not allowed yet.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { shell = it }.get()
        click(activity, "Goal alerts")
        until { "My teams" in texts(activity) }
        click(activity, "Goal alerts")
        until { runBlocking { settings.activeSportsConfig.first().alerts.enabled } }
        until { shadowOf(main).lastRequestedPermission?.requestedPermissions?.toList() == listOf(android.Manifest.permission.POST_NOTIFICATIONS) }
    }
}
