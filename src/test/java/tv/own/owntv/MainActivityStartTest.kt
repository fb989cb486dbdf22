package tv.own.owntv

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import androidx.compose.ui.semantics.SemanticsActions
import standin.provider.ProviderServer
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.profile.ProfileManager
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.reminder.ReminderManager
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.recording.RecordingManager
import kotlinx.coroutines.flow.first
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.ProfileSourceCrossRef
import tv.own.owntv.features.movies.MovieViewModel
import android.os.SystemClock
import android.view.KeyEvent
import tv.own.owntv.core.launcher.LauncherContinuationItem
import tv.own.owntv.core.live.WatchSession
import tv.own.owntv.core.download.DownloadEngine
import kotlinx.coroutines.launch
import tv.own.owntv.core.launcher.LauncherContinuationKind
import tv.own.owntv.core.launcher.LauncherIntegrationRepository

/** The app starts as Android starts it: the manifest's Application, then its TV launcher activity, into the first-run wizard and on to the shell. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MainActivityStartTest {
    private var started: ActivityController<out MainActivity>? = null
    private var server: ProviderServer? = null
    private var moviesVm: MovieViewModel? = null

    @Before
    fun setUp() = clearDroppedComposeDispatch()

    @After
    fun tearDown() {
        moviesVm?.viewModelScope?.cancel()
        drainStores()
        // The shell's composition goes, and what it queued on the main looper runs, before the looper is reset:
        // a frame left pending would keep every later test's Compose state from being drawn. A frame is posted for
        // the next vsync, and a cancelled effect's background work can still resume into one, so frames run for a while.
        started?.pause()?.stop()?.destroy()
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        GlobalContext.get().get<OwnTVDatabase>().close()
        stopKoin()
        server?.stop()
    }

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + n.children.flatMap(::texts)

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::nodes)

    @Test
    fun theLeanbackLauncherStartsMainActivityThroughTheApplication() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is OwnTVApplication)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.packageName)
        // The enabled icon alias is the launcher entry; it opens MainActivity or one of its icon subclasses.
        val entry = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        val target = Class.forName(entry.targetActivity ?: entry.name).asSubclass(MainActivity::class.java)
        val activity = Robolectric.buildActivity(target, launch).setup().also { started = it }.get()
        assertEquals(1920, activity.resources.displayMetrics.widthPixels)
        // The database probe runs on Room's threads; the first destination follows it.
        val deadline = System.currentTimeMillis() + 10_000
        while (!activity.contentReady && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(activity.contentReady)
        // A fresh install has no playlist: the first-run wizard greets.
        val compose = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val root = compose.getChildAt(0) as RootForTest
        val deadlineWizard = System.currentTimeMillis() + 10_000
        while (activity.getString(R.string.setup_welcome_title) !in texts(root.semanticsOwner.unmergedRootSemanticsNode) &&
            System.currentTimeMillis() < deadlineWizard) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(activity.getString(R.string.setup_welcome_title) in texts(root.semanticsOwner.unmergedRootSemanticsNode))
    }

    /** MainActivity started (with [intent], read after the sync) on a catalogue synced from the provider stand-in; its screen's semantics root. */
    private fun shellOnSyncedSource(intent: suspend () -> Intent? = { null }): () -> SemanticsNode {
        val koin = GlobalContext.get()
        val provider = ProviderServer.start(0, File("stubs/standin/provider/data")).also { server = it }
        runBlocking {
            val repository = koin.get<SourceRepository>()
            val id = repository.addSource(SourceEntity(name = "X", type = SourceType.XTREAM, url = provider.baseUrl(), username = "demo", password = "secret"), profileId = 1L)
            repository.sync(id)
            koin.get<SettingsRepository>().setActiveProfile(1L)
            koin.get<CustomizationStore>().edit(1L, MediaType.LIVE) { SectionCustomizations() }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, runBlocking { intent() }).setup().also { started = it }.get()
        val compose = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        return { (compose.getChildAt(0) as RootForTest).semanticsOwner.unmergedRootSemanticsNode }
    }

    /** Presses the rail entry that reads [label]. */
    private fun open(root: () -> SemanticsNode, label: String) {
        val entry = nodes(root()).last { SemanticsActions.OnClick in it.config && label in texts(it) }
        entry.config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun withASyncedSourceTheShellShowsTheRailWithItsCounts() {
        val root = shellOnSyncedSource()
        val app = RuntimeEnvironment.getApplication()
        val rail = listOf(R.string.common_nav_home, R.string.common_nav_live_tv, R.string.common_nav_guide, R.string.common_nav_movies,
            R.string.common_nav_series, R.string.common_nav_settings).map(app::getString)
        until { texts(root()).containsAll(rail) }
        // The provider stand-in's five channels, three movies and two series stand beside their sections.
        until { texts(root()).windowed(2).containsAll(listOf(listOf(rail[1], "5"), listOf(rail[3], "3"), listOf(rail[4], "2"))) }
    }

    /** The intent of a home-screen row for the item of [kind] with [id]. */
    private fun row(kind: LauncherContinuationKind, id: Long) =
        GlobalContext.get().get<LauncherIntegrationRepository>().openIntent(LauncherContinuationItem(kind, id, id, "", lastEngagementMs = 0L))

    private suspend fun alphaNews() = GlobalContext.get().get<ChannelDao>().snapshotAll(listOf(1L), 10).first { it.name == "Alpha News" }

    @Test
    fun withAPanelTheSportsSectionOpensThePanelsSportsGuideAndAChannelPickedThereTunes() {
        val koin = GlobalContext.get()
        val panel = standin.panel.PanelApiServer(0, emptyList()).start()
        try {
            koin.setProperty("panelBaseUrl", panel.baseUrl)
            val root = shellOnSyncedSource()
            val sports = RuntimeEnvironment.getApplication().getString(R.string.common_nav_sports)
            until { sports in texts(root()) }
            open(root, sports)
            val shell = shadowOf(started!!.get())
            var hub: Intent? = null
            until { shell.nextStartedActivityForResult?.intent?.also { hub = it } != null }
            assertEquals(tv.own.owntv.features.panel.PanelHubActivity::class.java.name, hub!!.component!!.className)
            assertEquals("sports", hub!!.getStringExtra("mode"))
            // The guide hands back the channel picked there.
            val beta = runBlocking { koin.get<ChannelDao>().snapshotAll(listOf(1L), 10).first { it.name == "Beta News HD" } }
            shell.receiveResult(hub, android.app.Activity.RESULT_OK, Intent().putExtra("channel_id", beta.id))
            until { koin.get<OwnTVPlayer>().currentMeta.value.title == "Beta News HD" }
        } finally {
            panel.stop()
        }
    }

    @Test
    fun aHomeScreenRowStartsTheAppOnItsChannelAndAnotherRowOpensItsMovie() {
        val koin = GlobalContext.get()
        val root = shellOnSyncedSource { row(LauncherContinuationKind.LIVE, alphaNews().id) }
        until(1000) { koin.get<OwnTVPlayer>().currentUrl.orEmpty().contains("/101.") }
        // What plays keeps its playlist watched, so a one-connection account's sync or download waits.
        until { koin.get<WatchSession>().watching.value == setOf(1L) }
        // A movie's row, the app running: Movies opens with that movie chosen (its name in the grid and the side panel).
        val movie = runBlocking { koin.get<MovieDao>().searchList("Night Chase", listOf(1L), 1).single() }
        started!!.newIntent(row(LauncherContinuationKind.MOVIE, movie.id))
        until(1000) { texts(root()).count { it.startsWith("Night Chase") } >= 2 }
        // Focus is on it: the focused poster stands above its name in the grid.
        until {
            val poster = nodes(root()).lastOrNull { it.config.getOrElse(SemanticsProperties.Focused) { false } }?.boundsInRoot
            poster != null && nodes(root()).any { n ->
                texts(n).singleOrNull()?.startsWith("Night Chase") == true &&
                    n.boundsInRoot.center.x in poster.left..poster.right && n.boundsInRoot.top >= poster.bottom - 20
            }
        }
    }

    @Test
    fun holdingBackWithAPlayerDockedMovesFocusIntoItAndOutWithoutActingAsBack() {
        val root = shellOnSyncedSource { row(LauncherContinuationKind.LIVE, alphaNews().id) }
        val app = RuntimeEnvironment.getApplication()
        until(1000) { GlobalContext.get().get<OwnTVPlayer>().currentUrl.orEmpty().contains("/101.") }
        // Movies from the rail docks the player in the bottom-end corner.
        open(root, app.getString(R.string.common_nav_movies))
        val activity = started!!.windowFocusChanged(true).get()
        fun focusInDock(): Boolean {
            val size = root().size
            val focused = nodes(root()).lastOrNull { it.config.getOrElse(SemanticsProperties.Focused) { false } } ?: return false
            return focused.boundsInRoot.left > size.width / 2 && focused.boundsInRoot.top > size.height / 2
        }
        fun holdBack() {
            val down = SystemClock.uptimeMillis()
            activity.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))
            // The hold is timed in real time.
            repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
            activity.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0))
            repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        }
        until(1000) { nodes(root()).any { it.config.getOrElse(SemanticsProperties.Focused) { false } } }
        assertTrue(!focusInDock())
        holdBack()
        until { focusInDock() }
        // Its release was no Back (that would focus the rail); a second hold goes back to the movies.
        holdBack()
        until { !focusInDock() && nodes(root()).any { it.config.getOrElse(SemanticsProperties.Focused) { false } } }
    }

    @Test
    fun aRestoreLeftUnfinishedIsToldWhenTheShellOpensAndOkClearsIt() {
        val settings = GlobalContext.get().get<SettingsRepository>()
        runBlocking { settings.markRestoreStarted("owntv-backup.json") }
        shellOnSyncedSource()
        val app = RuntimeEnvironment.getApplication()
        val message = app.getString(R.string.content_restore_incomplete_message, "owntv-backup.json")
        until { windowNodes().any { message in texts(it) } }
        clickInWindows(app.getString(R.string.common_ok))
        until { runBlocking { settings.restoreInProgress.first() } == null && windowNodes().none { message in texts(it) } }
    }

    @Test
    fun theRailOpensSettingsAndBackFromSettingsGoesToMore() {
        val root = shellOnSyncedSource()
        val settings = RuntimeEnvironment.getApplication().getString(R.string.common_nav_settings)
        until { settings in texts(root()) }
        open(root, settings)
        until { texts(root()).count { it == settings } == 2 }
        started!!.get().onBackPressedDispatcher.onBackPressed()
        // More opens in its place, with its own entry for Settings.
        until { texts(root()).count { it == settings } != 2 }
    }

    @Test
    fun withLivePreviewOffOkOnAChannelWatchesIt() {
        runBlocking { GlobalContext.get().get<SettingsRepository>().setLivePreviewEnabled(false) }
        val root = shellOnSyncedSource()
        val live = RuntimeEnvironment.getApplication().getString(R.string.common_nav_live_tv)
        until { live in texts(root()) }
        open(root, live)
        until { "Beta News HD" in texts(root()) }
        open(root, "Beta News HD")
        // The main player takes the channel at once; with the preview on, the first OK only previews it.
        until { GlobalContext.get().get<OwnTVPlayer>().currentMeta.value.title == "Beta News HD" }
    }

    @Test
    fun okOnAChannelWhoseOneConnectionPlaylistADownloadHoldsWatchesItAndTheDownloadGuardAsks() {
        val koin = GlobalContext.get()
        val root = shellOnSyncedSource()
        val app = RuntimeEnvironment.getApplication()
        // The account allows one connection, and a download of it holds that connection: its server answers each 4 MB
        // block a second late.
        val held = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val (from, to) = ex.requestHeaders.getFirst("Range")!!.substringAfter("=").split('-').map(String::toLong)
                if (to > 0) Thread.sleep(1_000)
                ex.responseHeaders.add("Content-Range", "bytes $from-$to/41943040")
                ex.sendResponseHeaders(206, to - from + 1)
                ex.responseBody.use { it.write(ByteArray((to - from + 1).toInt())) }
            }
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
        val download = runBlocking {
            koin.get<SourceDao>().apply { update(getById(1L)!!.copy(maxConnections = 1)) }
            val movie = koin.get<MovieDao>().searchList("Fast Road", listOf(1L), 1).single()
            koin.get<MovieDao>().insertAll(listOf(movie.copy(streamUrl = "http://127.0.0.1:${held.address.port}/movie.mp4")))
            val id = koin.get<OwnTVDatabase>().downloadDao().upsert(
                tv.own.owntv.core.database.entity.DownloadEntity(profileId = 1L, mediaType = MediaType.MOVIE, itemId = movie.id, title = movie.name,
                    status = tv.own.owntv.core.model.DownloadStatus.RUNNING, filePath = File(app.cacheDir, "held.mp4").path),
            )
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch { koin.get<DownloadEngine>().runDownload(id) {} }
        }
        try {
            until { 1L in koin.get<DownloadEngine>().singleStreamBusy.value }
            val live = app.getString(R.string.common_nav_live_tv)
            until { live in texts(root()) }
            open(root, live)
            until { "Beta News HD" in texts(root()) }
            open(root, "Beta News HD")
            // Not a preview, which the provider would refuse: the channel plays full screen, and the guard asks.
            until { koin.get<OwnTVPlayer>().currentMeta.value.title == "Beta News HD" }
            val ask = app.getString(R.string.content_download_watch_title)
            until { windowNodes().any { ask in texts(it) } }
        } finally {
            download.cancel()
            held.stop(0)
        }
    }

    @Test
    fun liveTvOpensOnTheChannelWatchedLast() {
        val koin = GlobalContext.get()
        val root = shellOnSyncedSource()
        runBlocking { koin.get<SettingsRepository>().setLastLiveChannelId(koin.get<ChannelDao>().snapshotAll(listOf(1L), 10).first { it.name == "City Live" }.id) }
        val activity = started!!.windowFocusChanged(true).get()
        fun focused() = nodes(root()).lastOrNull { it.config.getOrElse(SemanticsProperties.Focused) { false } }?.let(::texts).orEmpty()
        fun press(code: Int, then: () -> Boolean) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            until(done = then)
        }
        val live = RuntimeEnvironment.getApplication().getString(R.string.common_nav_live_tv)
        until { focused().isNotEmpty() }
        // From the rail: Live TV, OK, then Right into its channels, on the one watched last rather than the first.
        press(KeyEvent.KEYCODE_DPAD_DOWN) { live in focused() }
        press(KeyEvent.KEYCODE_DPAD_CENTER) { live !in focused() && "City Live" in texts(root()) }
        press(KeyEvent.KEYCODE_DPAD_RIGHT) { "City Live" in focused() }
    }

    @Test
    fun aDueReminderAsksInTheShellAndWatchDismissesItAndTunesItsChannel() {
        val root = shellOnSyncedSource()
        val koin = GlobalContext.get()
        val reminders = koin.get<ReminderManager>()
        runBlocking {
            koin.get<SettingsRepository>().setReminderMode(SettingsRepository.ReminderMode.ASK)
            val alpha = koin.get<ChannelDao>().snapshotAll(listOf(1L), 10).first { it.name == "Alpha News" }
            val now = System.currentTimeMillis()
            // Due five minutes before a start one minute ahead: due now.
            reminders.add(1L, alpha.id, alpha.name, alpha.epgChannelId, "Late News", now + 60_000, now + 3_600_000, 5)
        }
        val watch = RuntimeEnvironment.getApplication().getString(R.string.content_key_watch)
        until(1000) { windowNodes().flatMap(::texts).containsAll(listOf("Late News", watch)) }
        clickInWindows(watch)
        until(1000) { runBlocking { reminders.due.first() }.isEmpty() && koin.get<OwnTVPlayer>().currentUrl.orEmpty().contains("/101.") }
        until(1000) { "Late News" !in windowNodes().flatMap(::texts) && root().children.isNotEmpty() }
    }

    @Test
    fun theStatusLineShowsARecordingWhileItRuns() {
        val root = shellOnSyncedSource()
        val koin = GlobalContext.get()
        val recordings = koin.get<RecordingManager>()
        val id = runBlocking {
            val alpha = koin.get<ChannelDao>().snapshotAll(listOf(1L), 10).first { it.name == "Alpha News" }
            val now = System.currentTimeMillis()
            recordings.recordNow(1L, alpha, EpgProgrammeEntity(sourceId = 1, epgChannelId = "alpha.news", startMs = now - 60_000, stopMs = now + 60_000, title = "Morning News"))
        }
        val line = RuntimeEnvironment.getApplication().getString(R.string.shell_status_recording, "Morning News")
        until(1000) { line in texts(root()) }
        runBlocking { recordings.stop(id) }
        until(1000) { line !in texts(root()) }
    }

    @Test
    fun theFirstRunWizardStaysOnAFailedImportThenAddsAnM3uPlaylistWithItsGuideAndLandsInTheShell() {
        val provider = ProviderServer.start(0, File("stubs/standin/provider/data")).also { server = it }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { started = it }.get()
        fun next(label: String, then: String) {
            until { label in texts(activity) }
            click(activity, label)
            until { then in texts(activity) }
        }
        // Language and display size as they stand, the disclaimer, then a profile.
        next("Next", "Display size")
        next("Next", "Before you start")
        next("I understand", "Create profile")
        type(activity, 0, "Me")
        next("Create profile", "Add playlist")
        // The first playlist: the M3U kind, its address, Start import.
        fun import(password: String, then: String) {
            next("M3U playlist", "Playlist URL or local file")
            type(activity, 1, "${provider.baseUrl()}/get.php?username=demo&password=$password&type=m3u_plus")
            next("Start import", then)
        }
        next("Add playlist", "Server URL")
        // A wrong password: the wizard shows the failure until an import succeeds; the failed import's row is not kept.
        import("wrong", "Try again")
        assertTrue("Settings" !in texts(activity))
        next("Try again", "Server URL")
        import("secret", "Done")
        next("OK", "Live TV")
        // The import lands in the shell, with the stand-in's five channels beside Live TV.
        until(1000) { texts(activity).windowed(2).contains(listOf("Live TV", "5")) }
        // The playlist's own guide (the M3U's url-tvg) is imported after the wizard.
        val koin = GlobalContext.get()
        until { koin.get<EpgSourceStore>().getAll().singleOrNull()?.lastSyncAt != null }
        val feed = koin.get<EpgSourceStore>().getAll().single()
        assertTrue(feed.url.startsWith("${provider.baseUrl()}/xmltv.php"))
        assertTrue(runBlocking { koin.get<OwnTVDatabase>().epgDao().countForSource(feed.id).first() } > 0)
    }

    @Test
    fun withTwoProfilesTheStartAsksWhoIsWatchingBeforeTheShell() {
        val profiles = GlobalContext.get().get<ProfileManager>()
        runBlocking { profiles.create("Anna", 0, isKids = false, pin = null, defaultName = "Profile"); profiles.create("Ben", 1, isKids = false, pin = null, defaultName = "Profile") }
        val root = shellOnSyncedSource()
        val app = RuntimeEnvironment.getApplication()
        until { app.getString(R.string.profiles_gate_title) in texts(root()) }
        assertTrue(app.getString(R.string.common_nav_live_tv) !in texts(root()))
        choose(root, "Anna")
        until { texts(root()).windowed(2).contains(listOf(app.getString(R.string.common_nav_live_tv), "5")) }
    }

    @Test
    fun aProfileAddedInTheShellAsksNoOneAndOnceChosenStartsAtThePlaylistStep() {
        val koin = GlobalContext.get()
        val profiles = koin.get<ProfileManager>()
        runBlocking { profiles.create("Anna", 0, isKids = false, pin = null, defaultName = "Profile") }
        val root = shellOnSyncedSource()
        val app = RuntimeEnvironment.getApplication()
        val live = app.getString(R.string.common_nav_live_tv)
        until(1000) { texts(root()).windowed(2).contains(listOf(live, "5")) }
        // A second profile, as Settings > Profiles adds it: the shell stays.
        val ben = runBlocking { profiles.create("Ben", 1, isKids = false, pin = null, defaultName = "Profile") }
        repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10) }
        assertTrue(live in texts(root()) && app.getString(R.string.profiles_gate_title) !in texts(root()))
        // Switched to, it has no playlist: the wizard opens at its playlist step, with no profile to create.
        runBlocking { profiles.switchTo(ben) }
        until { app.getString(R.string.profiles_gate_title) in texts(root()) }
        choose(root, "Ben")
        until { app.getString(R.string.setup_skip_for_now) in texts(root()) }
        assertTrue(app.getString(R.string.profiles_create) !in texts(root()))
    }

    /** Picks [name]'s tile in the gate: a profile's tile is the one drawn before its name. */
    private fun choose(root: () -> SemanticsNode, name: String) {
        val all = nodes(root())
        val at = all.indexOfFirst { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == name } }
        all.take(at).last { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun choosingASearchResultTunesItsChannelOpensItsMovieOrItsSeries() {
        val root = shellOnSyncedSource()
        val activity = started!!.get()
        val app = RuntimeEnvironment.getApplication()
        val search = app.getString(R.string.common_nav_search)
        val hint = app.getString(R.string.common_search_hint)
        fun find(query: String, result: String) {
            until { search in texts(root()) }
            open(root, search)
            until { hint in texts(root()) }
            type(activity, 0, query)
            until(1000) { result in texts(root()) }
            click(activity, result)
        }
        find("Alpha", "Alpha News")
        until(1000) { GlobalContext.get().get<OwnTVPlayer>().currentUrl.orEmpty().contains("/101.") }
        // A movie opens on its own page of Movies, a series on its episodes.
        find("Fast", "Fast Road")
        until(1000) { hint !in texts(root()) && "Fast Road" in texts(root()) && texts(root()).count { it == app.getString(R.string.common_nav_movies) } == 2 }
        find("River", "River Town")
        until(1000) { hint !in texts(root()) && texts(root()).containsAll(listOf("River Town", "1. Pilot")) }
    }

    @Test
    fun switchingProfileFromMoreGivesEachProfileItsOwnSourcesCustomisationsAndProgress() {
        val koin = GlobalContext.get()
        runBlocking { koin.get<ProfileManager>().run { create("Anna", 0, isKids = false, pin = null, defaultName = "Profile"); create("Ben", 1, isKids = false, pin = null, defaultName = "Profile") } }
        val root = shellOnSyncedSource()
        val app = RuntimeEnvironment.getApplication()
        val fastRoad = runBlocking {
            // Ben watches the same list and one of his own; Anna hides Alpha News, Ben renames it; Anna is part-way into a movie.
            val repository = koin.get<SourceRepository>()
            koin.get<SourceDao>().link(ProfileSourceCrossRef(2L, 1L))
            repository.sync(repository.addSource(SourceEntity(name = "Ben's list", type = SourceType.M3U,
                url = "${server!!.baseUrl()}/get.php?username=demo&password=secret&type=m3u_plus"), profileId = 2L))
            val alpha = koin.get<ChannelDao>().snapshotAll(listOf(1L), 10).first { it.name == "Alpha News" }
            koin.get<CustomizationStore>().edit(1L, MediaType.LIVE) { SectionCustomizations(hiddenItems = mapOf(CustomizeKeys.channel(alpha) to alpha.name)) }
            koin.get<CustomizationStore>().edit(2L, MediaType.LIVE) { SectionCustomizations(itemNames = mapOf(CustomizeKeys.channel(alpha) to "Alpha Ben")) }
            koin.get<MovieDao>().searchList("Fast Road", listOf(1L), 1).single().also {
                koin.get<ProgressDao>().save(PlaybackProgressEntity(1L, MediaType.MOVIE, it.id, positionMs = 60_000, durationMs = 600_000))
            }
        }
        val live = app.getString(R.string.common_nav_live_tv)
        val movies = koin.get<MovieViewModel>().also { moviesVm = it }
        // Each profile sees its own sources' channels with its own names and hidden ones, and resumes its own movies.
        fun sees(profile: String, id: Long, channels: Int, shown: String, gone: String?, resumesAt: Long?) {
            until { app.getString(R.string.profiles_gate_title) in texts(root()) }
            choose(root, profile)
            until(1000) { texts(root()).windowed(2).contains(listOf(live, "$channels")) }
            open(root, live)
            until(1000) { shown in texts(root()) }
            assertTrue(gone !in texts(root()))
            until { movies.ctx.value.profileId == id }
            assertEquals(resumesAt, runBlocking { movies.resumePositionOf(fastRoad) })
        }
        sees("Anna", 1L, 5, "Beta News HD", "Alpha News", 60_000)
        // Switching back finds Anna's as she left them.
        for ((profile, id) in listOf("Ben" to 2L, "Anna" to 1L)) {
            open(root, app.getString(R.string.common_nav_more))
            until { app.getString(R.string.more_profile_switch) in texts(root()) }
            click(started!!.get(), app.getString(R.string.more_profile_switch))
            if (id == 2L) sees(profile, id, 10, "Alpha Ben", null, null) else sees(profile, id, 5, "Beta News HD", "Alpha News", 60_000)
        }
    }
}
