/*
 * Tests settings pages inside a Robolectric ComponentActivity, on top of the Koin graph and
 * database that AppFixture provides. Each test seeds values in SettingsRepository and renders
 * SettingsScreen, either opened on one row by openFromHub or wrapped in OwnTVTheme so it can read
 * the palette, density and font the theme hands down. It then presses rows by their visible text
 * and picks options shown in popup windows. Finally it polls the repository's flows until they
 * hold the expected values. Page text is read with texts and click, and popup text with
 * windowNodes, popupTexts and clickInWindows. Some tests also reach a loopback HTTP server, a
 * ServerSocket proxy, PlaybackStartup and AudioDynamics, and subtitle files on disk.
 */
package tv.own.owntv.features.shell.components

import androidx.activity.ComponentActivity
import android.view.KeyEvent
import android.view.View
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import tv.own.owntv.AppFixture
import tv.own.owntv.click
import tv.own.owntv.core.companion.CompanionController
import tv.own.owntv.core.companion.CompanionServerState
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.PanelSection
import tv.own.owntv.core.settings.PanelShares
import tv.own.owntv.core.settings.RemoteShortcutAction
import tv.own.owntv.core.settings.RemoteShortcutBinding
import tv.own.owntv.core.settings.RemoteShortcutPress
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.settings.SubtitleStyle
import tv.own.owntv.core.subtitles.SubtitleController
import kotlin.math.abs
import tv.own.owntv.core.theme.AccentColor
import tv.own.owntv.core.theme.AnimationLevel
import tv.own.owntv.core.theme.AppFontFamily
import tv.own.owntv.core.theme.ThemeMode
import tv.own.owntv.core.theme.BackgroundStyle
import tv.own.owntv.core.theme.FontCustomization
import tv.own.owntv.features.settings.SettingsScreen
import tv.own.owntv.player.AudioDynamics
import tv.own.owntv.player.PlaybackStartup
import tv.own.owntv.texts
import tv.own.owntv.type
import tv.own.owntv.until
import tv.own.owntv.clickInWindows
import tv.own.owntv.windowNodes
import tv.own.owntv.composeRoots
import tv.own.owntv.ui.theme.LocalMainFontFamily
import tv.own.owntv.ui.theme.LocalStagePalette
import tv.own.owntv.ui.theme.OwnTVTheme
import tv.own.owntv.ui.theme.primary
import tv.own.owntv.ui.theme.stageAccent

/** From the settings hub, the appearance group: theme, accent, display size, background and glass, fonts, and the navigation layout; and the video and playback groups. */
@RunWith(RobolectricTestRunner::class)
class GlassBackgroundPageTest : AppFixture() {
    /**
     * setup() takes the activity through create, start and resume. JUnit builds a new test
     * instance for each test, so every test gets its own activity, and close() destroys it.
     */
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    @After
    fun close() {
        controller.destroy()
    }

    /** The settings hub on the test's activity, with its row [page] opened. */
    private fun openFromHub(page: String): ComponentActivity = controller.get().apply {
        // The row's text is awaited before it is clicked, because the hub fills its rows from the
        // store after the first composition.
        setContent { SettingsScreen(onBack = {}) }
        until { page in texts(this) }
        click(this, page)
    }

    /**
     * This collects the Text entries of every node across all windows. Nodes without a Text
     * property add nothing.
     */
    private fun popupTexts() = windowNodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    @Test
    fun glassAndDarkeningAreChangedFromTheHub() {
        val settings = koin.get<SettingsRepository>()
        runBlocking {
            settings.resetGlassAndBackground(50)
            // The background starts as a picture at /pictures/beach.png dimmed by 20%, so the test
            // can show that the clicks below leave the picture style alone.
            settings.setNewBackgroundPicture("/pictures/beach.png")
            settings.setBackgroundDim(20)
        }
        val activity = openFromHub("Background")
        // The page shows only the picture's file name, beach.png, not its full path.
        until { "Glass" in texts(activity) && "beach.png" in texts(activity) }

        click(activity, "Glass")
        click(activity, "Darken")
        // One press on Glass turns glass off, and one press on Darken steps the dim from 20 to 25,
        // a step of 5.
        until { runBlocking { !settings.glass.first().enabled && settings.background.first().dimPct == 25 } }
        assertEquals(BackgroundStyle.PICTURE, runBlocking { settings.background.first().style })
    }

    @Test
    fun aPictureSentFromThePhoneBecomesTheBackgroundAndTheCopyReceivedIsDeleted() {
        val settings = koin.get<SettingsRepository>()
        // The received copies are temp files whose names start with companion-. The test ends only
        // when this set is back to the snapshot taken before the upload.
        fun received() = File(System.getProperty("java.io.tmpdir")).listFiles { f -> f.name.startsWith("companion-") }.orEmpty().toSet()
        val before = received()
        val activity = openFromHub("Background")
        until { "Picture" in texts(activity) }
        click(activity, "Picture")
        until { "From your phone" in popupTexts() }
        clickInWindows("From your phone")
        // The phone posts the picture with the PIN the dialog shows.
        var pin = ""
        // The as? cast gives null for any state other than Listening, so polling goes on until the
        // server listens, and then the PIN it shows is captured.
        until { (koin.get<CompanionController>().state.value as? CompanionServerState.Listening)?.pin?.also { pin = it } != null }
        // The test expects the companion server to answer on loopback port 8089 and to take the
        // PIN as a query parameter.
        val post = java.net.URL("http://127.0.0.1:8089/image?pin=$pin").openConnection() as java.net.HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        // The body is a PNG from the app's resources, written raw onto the POST.
        post.outputStream.use { it.write(File("src/main/res/mipmap/owntv_icon_olive_cream.png").readBytes()) }
        assertEquals(200, post.responseCode)
        // The saved background path must lie under filesDir/background, which shows the picture
        // was copied into app storage rather than kept at the received path.
        until { runBlocking { settings.background.first().imagePath }.startsWith(File(app.filesDir, "background").path) }
        until { received() == before }
    }

    @Test
    fun themeAccentAndDisplaySizeAreChangedFromTheHubAndTheScreensFollow() {
        val settings = koin.get<SettingsRepository>()
        runBlocking {
            settings.setThemeMode(ThemeMode.DARK)
            settings.setAccent(AccentColor.PETROL)
            // Zoom starts at 100%, so the density captured first is the unzoomed one.
            settings.setUiZoomPercent(100)
        }
        var light = false
        var accent = Color.Unspecified
        var density = 0f
        val activity = controller.get()
        // The composition writes light, accent and density on each pass. The test thread then
        // reads them as the theme reacts to the settings.
        activity.setContent {
            OwnTVTheme(settings) {
                SettingsScreen(onBack = {})
                light = LocalStagePalette.current.isLight
                accent = stageAccent.accent
                density = LocalDensity.current.density
            }
        }
        until { "Theme" in texts(activity) }
        // The base density is read once Theme shows, which means the first composition has already
        // set it.
        val base = density
        click(activity, "Theme")
        // Starting from DARK, one press on Theme gives LIGHT.
        until { light }
        assertEquals(ThemeMode.LIGHT, runBlocking { settings.themeMode.first() })

        click(activity, "Display size")
        // One press on Display size takes the zoom from 100 to 105, so the density must become
        // 1.05 × base. The comparison allows a 0.001 tolerance for float rounding.
        until { abs(density - base * 1.05f) < 0.001f }
        assertEquals(105, runBlocking { settings.uiZoomPercent.first() })

        click(activity, "Accent colour")
        until { "Cobalt" in popupTexts() }
        clickInWindows("Cobalt")
        // The accent is compared with the light-mode primary of COBALT, because the Theme press
        // above left the theme light.
        until { accent == primary(AccentColor.COBALT, dark = false) }
        assertEquals(AccentColor.COBALT, runBlocking { settings.accent.first() })
    }

    @Test
    fun interfaceFontIsChosenFromTheHub() {
        val settings = koin.get<SettingsRepository>()
        // The default FontCustomization gives a known starting family for the before/after
        // comparison.
        runBlocking { settings.setFontCustomization(FontCustomization()) }
        var family: FontFamily? = null
        val activity = controller.get()
        activity.setContent {
            OwnTVTheme(settings) {
                SettingsScreen(onBack = {})
                family = LocalMainFontFamily.current
            }
        }
        until { family != null }
        val before = family
        until { "Fonts" in texts(activity) }
        click(activity, "Fonts")
        until { "Interface font" in texts(activity) }
        click(activity, "Interface font")
        until { "Lora" in popupTexts() }
        clickInWindows("Lora")
        until { runBlocking { settings.fontCustomization.first() }.mainFamily == AppFontFamily.LORA }
        // Choosing the interface font also sets the popup family to LORA.
        assertEquals(AppFontFamily.LORA, runBlocking { settings.fontCustomization.first() }.popupFamily)
        // The screens' text style reads the family the theme hands down.
        until { family != before }
    }

    @Test
    fun navigationStyleIsChosenInItsPopupOverTheHub() {
        val settings = koin.get<SettingsRepository>()
        // Starting from FLOATING makes Docked a real change. Opening the Navigation row brings its
        // popup up at once.
        runBlocking { settings.setNavStyle(SettingsRepository.NavStyle.FLOATING) }
        val activity = openFromHub("Navigation")
        until { "Docked" in popupTexts() }
        clickInWindows("Docked")
        until { runBlocking { settings.navStyle.first() } == SettingsRepository.NavStyle.DOCKED }
    }

    @Test
    fun liveTvGroupSwitchesAndStepsItsSettings() {
        val settings = koin.get<SettingsRepository>()
        runBlocking {
            settings.setTimeshiftEnabled(true)
            settings.setTimeshiftWindowMinutes(30)
        }
        val activity = openFromHub("Live TV")
        until { "‹ 30 min ›" in texts(activity) }
        // Timeshift is pressed first, turning it from on to off. The window press then steps it
        // from 30 to 35 minutes.
        click(activity, "Timeshift")
        click(activity, "Timeshift window")
        // The page shows the window the store took; the switch's edit went in before it.
        until { "‹ 35 min ›" in texts(activity) }
        assertEquals(false to 35, runBlocking { settings.timeshiftEnabled.first() to settings.timeshiftWindowMinutes.first() })
    }

    @Test
    fun nightModeTurnedOnInTheSoundGroupReachesThePlayersAudio() {
        val settings = koin.get<SettingsRepository>()
        runBlocking {
            settings.setNightMode(false)
            // Night mode starts off and the default volume at 100%, so one press on each row gives
            // the values checked below.
            settings.setDefaultVolume(100)
        }
        val scope = koin.get<CoroutineScope>()
        // PlaybackStartup is started on the app scope, and the test cancels that scope when it
        // ends.
        PlaybackStartup.start(app, scope, settings)
        val activity = openFromHub("Sound and subtitles")
        // The saved volumes come from the database: the page is whole once their count shows.
        until { "‹ 100% ›" in texts(activity) && "0 saved choices" in texts(activity) }
        click(activity, "Night mode")
        click(activity, "Volume")
        // One press on Volume takes it from 100% to 110%, and AudioDynamics.nightMode shows that
        // the night mode setting reached the player's audio.
        until { AudioDynamics.nightMode && "‹ 110% ›" in texts(activity) }
        scope.cancel()
    }

    @Test
    fun aProxyIsSavedAndTestedFromItsPage() {
        val settings = koin.get<SettingsRepository>()
        // The proxy starts disabled, with a blank host and port 0, so every value checked below
        // comes from the page.
        runBlocking { settings.saveProxy(false, "", 0, "", "") }
        // A stand-in HTTP proxy on loopback: it notes the request line and answers Bad Gateway.
        val proxy = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        var seen: String? = null
        Thread {
            // runCatching keeps the thread from throwing if accept fails, for example when the
            // socket is closed at the end of the test.
            runCatching {
                proxy.accept().use { socket ->
                    seen = socket.getInputStream().bufferedReader().readLine()
                    // A 502 reply with an empty body, so the page's test result has a known status
                    // to show.
                    socket.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".toByteArray())
                }
            }
        }.start()
        val activity = openFromHub("Proxy")
        until { "Proxy server" in texts(activity) }
        // Text fields are chosen by index: 0 is the host and 1 is the port.
        type(activity, 0, "127.0.0.1")
        type(activity, 1, "${proxy.localPort}")
        // Pressing the Proxy row turns the proxy on. The check below requires enabled, host and
        // port all to be stored together.
        click(activity, "Proxy")
        until { runBlocking { settings.proxyEnabled.first() && settings.proxyHost.first() == "127.0.0.1" && settings.proxyPort.first() == proxy.localPort } }
        click(activity, "Test proxy")
        until(1000) { texts(activity).any { "502" in it } }
        assertEquals("CONNECT www.gstatic.com:443 HTTP/1.1", seen)
        proxy.close()
    }

    @Test
    fun theGuidePageSetsTheRemindersTheGuideTimeShiftTheCatchUpTimeZoneAndPlayerAndTheGuideOrder() {
        val settings = koin.get<SettingsRepository>()
        runBlocking {
            // These starting values make one press on each row a known step: ASK to NOTIFY, 2 to 3
            // minutes, 0 to 15 minutes, and PROVIDER to DEVICE.
            settings.setReminderMode(SettingsRepository.ReminderMode.ASK)
            settings.setReminderLeadMinutes(2)
            settings.setEpgOffsetMinutes(0)
            settings.setCatchupTimezone(SettingsRepository.CatchupTimezone.PROVIDER)
        }
        val activity = openFromHub("Guide")
        // A row takes OK once its value has come from the store.
        until { "‹ 2 min ›" in texts(activity) && "‹ 0 min ›" in texts(activity) }
        click(activity, "Reminders")
        click(activity, "Reminder lead time")
        click(activity, "Guide time shift")
        click(activity, "Catch-up time zone")
        // The catch-up player becomes EXTERNAL and the guide order becomes ALPHA, each after one
        // press, as the check below requires.
        click(activity, "Catch-up player")
        click(activity, "Guide order")
        until {
            runBlocking {
                settings.reminderMode.first() == SettingsRepository.ReminderMode.NOTIFY && settings.reminderLeadMinutes.first() == 3 &&
                    settings.epgOffsetMinutes.first() == 15 && settings.catchupTimezone.first() == SettingsRepository.CatchupTimezone.DEVICE &&
                    settings.catchupPlayer.first() == SettingsRepository.CatchupPlayer.EXTERNAL && settings.sortGuide.first() == SettingsRepository.GuideSort.ALPHA
            }
        }
    }

    @Test
    fun theDownloadsPageSetsWifiOnlyWhatWatchingDoesToDownloadsAndTheirFolder() {
        val settings = koin.get<SettingsRepository>()
        runBlocking {
            settings.setDownloadsWifiOnly(false)
            // Wi-Fi only starts off and the watch choice at ASK. One press each gives true and
            // PAUSE.
            settings.setDownloadWatchChoice(SettingsRepository.DownloadWatchChoice.ASK)
        }
        val activity = openFromHub("Downloads")
        // A row takes OK once its value has come from the store.
        until { "App storage" in texts(activity) }
        click(activity, "Download over Wi-Fi only")
        click(activity, "Watching while downloading")
        until {
            runBlocking { settings.downloadsWifiOnly.first() && settings.downloadWatchChoice.first() == SettingsRepository.DownloadWatchChoice.PAUSE }
        }
        // The folder browser asks the system about the shared storage, which a device always has.
        ShadowEnvironment.addExternalDir("sdcard")
        click(activity, "Download folder")
        until { "App storage" in popupTexts() }
        clickInWindows("App storage")
        until { "Use this folder" in popupTexts() }
        clickInWindows("Use this folder")
        // The App storage entry resolves to the app's external files directory, and that path is
        // what gets stored as the download root.
        until { runBlocking { settings.downloadRoot.first() } == app.getExternalFilesDir(null)!!.absolutePath }
    }

    @Test
    fun theSubtitleStyleAndSearchLanguageAreSetInTheSoundGroup() {
        val settings = koin.get<SettingsRepository>()
        val activity = openFromHub("Sound and subtitles")
        // Three rows show ‹ Default › and the saved-choices count shows 0 once the page has loaded
        // from the store and the database.
        until { texts(activity).count { it == "‹ Default ›" } == 3 && "0 saved choices" in texts(activity) }
        // Each of the five subtitle rows is pressed once, so every value below is one step from
        // its start.
        for (row in listOf("Subtitle style", "Subtitle size", "Subtitle colour", "Subtitle position", "Subtitle background")) click(activity, row)
        until { "‹ 0% ›" in texts(activity) }
        val style = runBlocking {
            listOf(settings.subtitleStyleEnabled.first(), settings.subtitleScaleExo.first(), settings.subtitleColor.first(), settings.subtitlePosition.first(), settings.subtitleBgOpacity.first())
        }
        // After one press each: the style is on, the scale is 1.25, the colour is white, the
        // position is bottom left and the background opacity is 0.
        assertEquals(listOf(true, 1.25f, "#FFFFFF", SubtitleStyle.Position.BOTTOM_LEFT, 0), style)
        click(activity, "Subtitle search language")
        until { "English" in popupTexts() }
        clickInWindows("English")
        // Picking English stores the language code en.
        until { runBlocking { settings.subSearchLanguages.first() } == "en" }
    }

    @Test
    fun aProfileIsAddedFromTheProfilesPage() {
        val activity = openFromHub("Profiles")
        until { "Add profile" in texts(activity) }
        click(activity, "Add profile")
        until { windowNodes().any { SemanticsProperties.EditableText in it.config } }
        // The name is set by calling the SetText action directly on the first editable node found
        // in any window.
        windowNodes().first { SemanticsProperties.EditableText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Guest"))
        until { windowNodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "Guest" } }
        clickInWindows("Create profile")
        until { "Guest" in texts(activity) && "1 profile" in texts(activity) }
        // The database holds only Guest, so the page added exactly one profile.
        assertEquals(listOf("Guest"), runBlocking { db.profileDao().getAllOnce().map { it.name } })
    }

    @Test
    fun aCustomizePinIsSetFromItsPageAndThePageAsksForIt() {
        val settings = koin.get<SettingsRepository>()
        // The PIN belongs to profile 1, which is made active so the Customise page reads and
        // writes that profile's PIN.
        runBlocking { settings.setActiveProfile(1L) }
        val activity = openFromHub("Customise")
        until { "No PIN" in texts(activity) }
        click(activity, "PIN")
        until { "New PIN" in popupTexts() }
        clickInWindows("New PIN")
        until { windowNodes().any { SemanticsProperties.EditableText in it.config } }
        windowNodes().first { SemanticsProperties.EditableText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("4321"))
        clickInWindows("Save")
        // Only the presence of a stored PIN is checked, not its value.
        until { runBlocking { settings.customizePin(1L).first() } != null }
        // Locked now: the page asks for the PIN before it shows its rows again.
        until { "Customise" in popupTexts() && "No PIN" !in texts(activity) }
    }

    @Test
    fun aRemoteShortcutIsBoundByHoldingItsKeyAndChannelPagingIsTurnedOn() {
        val settings = koin.get<SettingsRepository>()
        val activity = openFromHub("Remote buttons")
        until { "Open guide" in texts(activity) }
        click(activity, "Channel paging in lists")
        click(activity, "Add a shortcut")
        until { "Press the button for the shortcut" in popupTexts() }
        // The last compose root is taken as the popup's view, so the key events go to the popup's
        // key handler.
        val popup = composeRoots().last() as View
        // The down and up events are 800 ms apart in event time, and the binding the test then
        // expects is a LONG press on the red key.
        popup.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED, 0))
        popup.dispatchKeyEvent(KeyEvent(0, 800, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_RED, 0))
        until { "Open live tv" in popupTexts() }
        clickInWindows("Open live tv")
        val held = RemoteShortcutBinding(KeyEvent.KEYCODE_PROG_RED, RemoteShortcutPress.LONG, RemoteShortcutAction.OPEN_LIVE_TV)
        // Both results must hold together: channel paging is on, and the held red key opens live
        // TV.
        until { runBlocking { settings.chNavEnabled.first() && held in settings.remoteShortcutBindings.first() } }
    }

    @Test
    fun animationsTheLogoAccentAndTheMoviesLayoutAreSetInTheHub() {
        val settings = koin.get<SettingsRepository>()
        // These rows sit on the hub itself, so the screen is set directly without opening a row.
        val activity = controller.get().apply { setContent { SettingsScreen(onBack = {}) } }
        // A row takes OK once its value has come from the store.
        until { "Grid" in texts(activity) }
        click(activity, "Animations")
        click(activity, "Accent in the logo")
        click(activity, "Movies and series layout")
        until { "Cinematic" in popupTexts() }
        clickInWindows("Cinematic")
        until {
            runBlocking {
                // One press each sets animations to REDUCED and turns the logo accent off. The
                // popup sets the layout to CINEMATIC.
                settings.animationLevel.first() == AnimationLevel.REDUCED && !settings.brandAccentTriangle.first() &&
                    settings.vodLayout.first() == SettingsRepository.VodLayout.CINEMATIC
            }
        }
    }

    @Test
    fun theMoviesSidePanelsAreWidenedAndTheListKeepsTheRest() {
        val settings = koin.get<SettingsRepository>()
        val activity = openFromHub("Side panel widths")
        until { "‹ 20% ›" in texts(activity) && "‹ 30% ›" in texts(activity) }
        // One press on Category list takes its share from 20% to 25%.
        click(activity, "Category list")
        until { "‹ 25% ›" in texts(activity) }
        click(activity, "Preview")
        // The three shares sum to 100: 25 for categories, 40, and 35 left for the list.
        until { runBlocking { settings.panelShares(PanelSection.MOVIES).first() } == PanelShares(25, 40, 35) }
    }

    @Test
    fun savedSubtitlesAreListedAndDeletedOneOrAll() {
        val subtitles = koin.get<SubtitleController>()
        val copies = runBlocking {
            koin.get<SettingsRepository>().setActiveProfile(1L)
            listOf("Night Subs", "Road Subs").mapIndexed { i, name ->
                subtitles.setMovie(1L, MovieEntity(id = i + 1L, sourceId = 1, name = name, streamUrl = "m"))
                subtitles.applyLocal(File(app.cacheDir, "$name.srt").apply { writeText("1\n00:00:01,000 --> 00:00:02,000\nHi\n") })
                // The active subtitle's file is kept so the test can check afterwards that it was
                // deleted from disk.
                subtitles.active.value!!.file
            }
        }
        val activity = openFromHub("Saved subtitles")
        until { "2 subtitles downloaded" in texts(activity) && "Night Subs" in texts(activity) }
        // Pressing one saved entry deletes just that one, while Road Subs stays.
        click(activity, "Night Subs")
        until { "Night Subs" !in texts(activity) && "Road Subs" in texts(activity) }
        click(activity, "Delete subtitles")
        until { "Cancel" in popupTexts() }
        // Delete subtitles asks first in a popup with Cancel. Pressing Delete there removes all
        // that remain.
        clickInWindows("Delete")
        until { "0 subtitles downloaded" in texts(activity) && "Road Subs" !in texts(activity) }
        // Both copies are gone from disk, not only from the list.
        assertEquals(listOf(false, false), copies.map { it.exists() })
    }

    @Test
    fun aPlaylistsCatchUpOffsetIsTheTimeZoneItsCatchUpRunsOn() {
        val settings = koin.get<SettingsRepository>()
        val id = runBlocking {
            settings.setActiveProfile(1L)
            // The global catch-up zone is set to PROVIDER, so each playlist's own offset is what
            // the lookup below resolves.
            settings.setCatchupTimezone(SettingsRepository.CatchupTimezone.PROVIDER)
            koin.get<SourceRepository>().addSource(SourceEntity(name = "Archive", type = SourceType.M3U, url = "http://localhost/list.m3u"), 1L)
        }
        val activity = openFromHub("Guide")
        // The playlist's row starts at ‹ Auto ›.
        until { "‹ Auto ›" in texts(activity) }
        click(activity, "Archive")
        // One press on the Archive row moves its offset from Auto to GMT-12:00, and
        // resolveCatchupTimeZone returns that zone for this source.
        until { runBlocking { settings.resolveCatchupTimeZone(db.sourceDao().getById(id)!!).id } == "GMT-12:00" }
    }
}
