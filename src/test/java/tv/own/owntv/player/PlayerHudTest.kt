/*
 * Drives the full-screen player's HUD end to end under Robolectric on a landscape television
 * screen. Most tests start the shell through the fixture and open a channel, movie or episode with
 * real clicks and remote keys. They then wait for the player's address, engine flags, selected
 * tracks or on-screen texts to change. The other tests skip the shell: they load a generated
 * two-track Matroska file straight into the player and compose the HUD alone in a bare activity,
 * which they store in started so press and the fixture's teardown can reach it. Settings outlive
 * each test, so tests that pin an engine, turn the mini player off or start recordings undo that
 * themselves.
 */
package tv.own.owntv.player

import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.C
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLog
import tv.own.owntv.AppFixture
import tv.own.owntv.R
import tv.own.owntv.all
import tv.own.owntv.click
import tv.own.owntv.clickInWindows
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.MetadataMatchEntity
import tv.own.owntv.core.metadata.MetadataRepository
import tv.own.owntv.core.recording.RecordingManager
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.layoutScreens
import tv.own.owntv.root
import tv.own.owntv.texts
import tv.own.owntv.ui.components.formatTimestamp
import tv.own.owntv.until
import tv.own.owntv.windowNodes

/** The full-screen player's HUD, as the shell puts it over a channel of the provider stand-in, and over a file of its own. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class PlayerHudTest : AppFixture(mainThreadQueries = false) {
    /**
     * The player every test drives and inspects: its address, engine flags, track lists and state
     * flows are what the waits below check.
     */
    private val player = koin.get<OwnTVPlayer>()

    /**
     * Stops playback before the fixture ends the activity, so no stream or engine carries on into
     * the next test.
     */
    override fun beforeActivityEnds() = player.stop()

    /** The shell on the synced stand-in, playing Alpha News (which has an archive) full screen; the channels. */
    private fun fullScreenOnAlpha(settings: suspend SettingsRepository.() -> Unit = {}): Pair<ComponentActivity, List<ChannelEntity>> {
        // Every channel path below starts here, so a caller's settings block reaches the shell
        // through shellOnStandIn.
        val (activity, channels) = shellOnStandIn(settings)
        // first throws if no channel has this name, so the lookup doubles as a check that the sync
        // produced Alpha News before the clicks below rely on it.
        val alpha = channels.first { it.name == "Alpha News" }.name
        until(1000) { app.getString(R.string.common_nav_live_tv) in texts(activity) }
        click(activity, app.getString(R.string.common_nav_live_tv))
        until(1000) { alpha in texts(activity) }
        // The first OK previews the channel, the second watches it full screen.
        click(activity, alpha)
        // Waiting for the preview engine to hold an address makes sure the first click has landed,
        // so the next click counts as the second OK and not a repeat of the first.
        until(1000) { koin.get<LivePreviewEngine>().currentUrl != null }
        click(activity, alpha)
        // The Alpha News address holds "/101."; the rewind button shows the HUD is up, so callers
        // can click its controls at once.
        until(1000) { opened("/101.") && app.getString(R.string.player_hud_rewind) in texts(activity) }
        return activity to channels
    }

    /** ExoPlayer took the stream whose address holds [part]: the player's address alone is set before any engine starts. */
    private fun opened(part: String) = player.currentUrl.orEmpty().contains(part) && player.exoActive

    /** The shell started on the synced stand-in, with [settings] applied; the channels. */
    private fun shellOnStandIn(settings: suspend SettingsRepository.() -> Unit = {}) = startShell {
        // Timeshift off, a 30 s rewind step, direct tune on and multiview off give the tests fixed
        // starting values; settings() runs last, so a caller can override any of them.
        setTimeshiftEnabled(false)
        setLiveRewindStepSec(30)
        setDirectTune(true)
        setMultiviewEnabled(false)
        settings()
    }

    @Test
    fun theHudRewindsForwardsJumpsBackAndReturnsToLive() {
        // behind(sec) is the HUD's distance-from-live text, built with formatTimestamp from
        // milliseconds, so behind(30) is what it shows 30 000 ms behind.
        val (activity, _) = fullScreenOnAlpha()
        fun behind(sec: Int) = app.getString(R.string.player_hud_behind_live, formatTimestamp(app.resources, sec * 1000L))
        click(activity, app.getString(R.string.player_hud_rewind))
        // The first rewind moves playback from the live address to a timeshift address, 30 s
        // behind, which matches the step set in shellOnStandIn.
        until(1000) { behind(30) in texts(activity) && player.currentUrl.orEmpty().contains("/timeshift/") }
        click(activity, app.getString(R.string.player_hud_rewind))
        // Rewinds add up: two steps of 30 s leave the player 60 s behind, and one forward step
        // below takes it back to 30 s.
        until(1000) { behind(60) in texts(activity) }
        click(activity, app.getString(R.string.player_hud_forward))
        until(1000) { behind(30) in texts(activity) }
        click(activity, app.getString(R.string.player_hud_jump_back, 5))
        // From 30 s behind, the jump with argument 5 is expected at 300 s, not 330 s, so it sets a
        // distance from live rather than adding to the one already there.
        until(1000) { behind(300) in texts(activity) }
        click(activity, app.getString(R.string.player_go_live))
        // Going live shows the live label again and ExoPlayer takes the "/live/" address.
        until(1000) { app.getString(R.string.player_live) in texts(activity) && opened("/live/") }
    }

    @Test
    fun withTheMiniPlayerOffASectionChosenOverTheFullScreenPlayerStopsItRatherThanDockingIt() {
        // The override turns the mini player off after shellOnStandIn's own settings, because the
        // caller's block runs last.
        val (activity, _) = fullScreenOnAlpha { setPipEnabled(false) }
        click(activity, app.getString(R.string.common_nav_movies))
        // A null address means the player was stopped rather than handed to a docked mini player.
        until(1000) { player.currentUrl == null }
        // The settings store outlives this test in the class's JVM.
        runBlocking { koin.get<SettingsRepository>().setPipEnabled(true) }
    }

    @Test
    fun aTimePickedByHandPlaysTheArchiveFromThere() {
        val (activity, _) = fullScreenOnAlpha()
        // Opens a dialog where the user picks an exact time to play from the archive.
        click(activity, app.getString(R.string.content_catchup_jump_exact))
        // The dialog opens on the start of the minute an hour ago.
        until(1000) { runCatching { clickInWindows(app.getString(R.string.content_play)) }.isSuccess }
        // Every distance from 3600 to 3660 s is accepted, because how far the start of the minute
        // lies depends on the clock: 40 s into the minute, the start of the minute an hour ago is
        // 3640 s behind.
        val behind = (3600..3660).map { app.getString(R.string.player_hud_behind_live, formatTimestamp(app.resources, it * 1000L)) }
        until(1000) { player.currentUrl.orEmpty().contains("/timeshift/") && texts(activity).any { it in behind } }
    }

    /** The shell on the synced stand-in, playing the movie Fast Road full screen. */
    private fun fullScreenOnFastRoad(): ComponentActivity {
        // Movies open from the Movies section of the shell, with none of Alpha's preview steps.
        val (activity, _) = shellOnStandIn()
        until(1000) { app.getString(R.string.common_nav_movies) in texts(activity) }
        click(activity, app.getString(R.string.common_nav_movies))
        until(1000) { "Fast Road" in texts(activity) }
        // The poster is the clickable beside its title.
        val title = all(root(activity)).first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Fast Road" } }
        // Among the title's siblings placed before it, the last one with a click action is taken
        // as the poster; the ones after the title are not considered.
        val poster = title.parent!!.children.takeWhile { it.id != title.id }.last { it.config.contains(SemanticsActions.OnClick) }
        // The click action is invoked directly on the semantics node, not through a simulated
        // touch.
        poster.config[SemanticsActions.OnClick].action!!.invoke()
        // "/movie/" in the address with ExoPlayer running, and the subtitles button that the movie
        // HUD shows, mean playback and its HUD are both up.
        until(1000) { opened("/movie/") && app.getString(R.string.player_hud_subtitles) in texts(activity) }
        return activity
    }

    @Test
    fun whileAMoviePlaysTheSubtitleDialogOpensTheSubtitleSearchAndNamesTheChosenSubtitle() {
        val activity = fullScreenOnFastRoad()
        click(activity, app.getString(R.string.player_hud_subtitles))
        // The subtitle dialog has to be up before its search entry can be clicked.
        until(1000) { app.getString(R.string.player_subtitles_search_title) in texts(activity) }
        click(activity, app.getString(R.string.player_subtitles_search_title))
        // Signed out of the service, the search asks for the account, over the player.
        val needed = app.getString(R.string.player_subtitles_account_needed)
        // windowNodes looks across all windows, because the search opens in a window of its own
        // above the player's.
        until(1000) { windowNodes().any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == needed } } }
        // Closing the search hands focus back to the HUD.
        clickInWindows(app.getString(R.string.settings_close))
        // The focused element holding only the play/pause text shows that focus returned to the
        // HUD and not to the shell.
        until(1000) { focusedTexts(activity) == listOf(app.getString(R.string.player_hud_play_pause)) }
        // A subtitle file loaded for the movie stands in the list by its name, chosen and focused.
        val srt = File(app.cacheDir, "Road Subs.srt").apply { writeText("1\n00:00:00,000 --> 00:00:09,000\nHello\n") }
        runBlocking { koin.get<SubtitleController>().applyLocal(srt) }
        click(activity, app.getString(R.string.player_hud_subtitles))
        // The list names the loaded file without its .srt ending, and that entry holds the focus
        // when the dialog opens.
        until(1000) { focusedTexts(activity) == listOf("Road Subs") }
    }

    @Test
    fun keysReachTheHudOnceTheNextEpisodeStarts() {
        // Series open from the shell's Series section; the first episode is started by its listed
        // title.
        val (activity, _) = shellOnStandIn()
        until(1000) { app.getString(R.string.common_nav_series) in texts(activity) }
        click(activity, app.getString(R.string.common_nav_series))
        until(1000) { "River Town" in texts(activity) }
        click(activity, "River Town")
        until(1000) { "1. Pilot" in texts(activity) }
        click(activity, "1. Pilot")
        // The episode's duration is only known once the stream has loaded, and the seek below
        // needs it.
        until(1000) { opened("/series/") && player.duration.value > 0 }
        // Moved near its end, the pilot's card takes focus, and goes with it as The Bridge starts.
        player.seekBy(player.duration.value - player.position.value - 3_000)
        until(1000) { app.getString(R.string.content_action_next_episode) in focusedTexts(activity) }
        // The next title's subtitle and the card's disappearance show that the next episode
        // started and took the card with it.
        until(1000) { player.currentMeta.value.subtitle == "The Bridge" && app.getString(R.string.content_action_next_episode) !in texts(activity) }
        // OK still reaches the HUD, not the shell behind it.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The play/pause button holding focus shows that the key went to the HUD.
        until(1000) { focusedTexts(activity) == listOf(app.getString(R.string.player_hud_play_pause)) }
    }

    /** The texts inside the focused element. */
    private fun focusedTexts(activity: ComponentActivity) = all(root(activity)).filter { it.config.getOrNull(SemanticsProperties.Focused) == true }
        .flatMap { all(it) }.flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    @Test
    fun typingAChannelNumberFullScreenTunesItAndTheBoxShowsIt() {
        val (activity, _) = fullScreenOnAlpha()
        // Each digit goes through press, so the main looper idles 50 ms between them, which is
        // shorter than the pause that tunes.
        listOf(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_4).forEach(::press)
        // The number box shows the digits typed so far before anything is tuned.
        until(1000) { "104" in texts(activity) }
        // The number is tuned once typing pauses.
        until(1000) { "104 Goal TV" in texts(activity) && opened("/104.") }
        // The title in the player's metadata names the tuned channel.
        assertEquals("Goal TV", player.currentMeta.value.title)
    }

    @Test
    fun channelKeysFullScreenZapQuickPressesTuneOnlyTheLastAndTheRecallKeyGoesBack() {
        fullScreenOnAlpha()
        // The first press after the channel opened tunes at once, from 101 to 102.
        press(KeyEvent.KEYCODE_CHANNEL_UP)
        until(1000) { player.currentUrl.orEmpty().contains("/102.") }
        // A press right after the last one waits out the debounce before it tunes.
        press(KeyEvent.KEYCODE_CHANNEL_UP)
        // Checked right after the second press: the address has not yet moved on, because the
        // press waits out the debounce.
        assertTrue(player.currentUrl.orEmpty().contains("/102."))
        until(1000) { player.currentUrl.orEmpty().contains("/103.") }
        press(KeyEvent.KEYCODE_CHANNEL_DOWN)
        // Channel down goes back to 102.
        until(1000) { player.currentUrl.orEmpty().contains("/102.") }
        // The remote's recall key returns to the channel watched before this one.
        press(KeyEvent.KEYCODE_LAST_CHANNEL)
        // Recall goes back to 103, the channel watched before the current 102.
        until(1000) { player.currentUrl.orEmpty().contains("/103.") }
    }

    @Test
    fun theEngineSwitchNamesMpvAndMpvsFailureHandsTheChannelBackToExoPlayer() {
        val (activity, channels) = fullScreenOnAlpha()
        val alpha = channels.first { it.name == "Alpha News" }
        // The load generation before the switch, so the wait below can tell that a new load
        // started after it.
        val gen = player.loadGeneration
        click(activity, app.getString(R.string.player_hud_switch_engine))
        val toMpv = app.getString(R.string.player_hud_switched, app.getString(R.string.settings_player_mpv))
        // The HUD announces the switch by naming mpv.
        until(1000) { toMpv in texts(activity) }
        // The pin lets mpv hand over: the stand-in fails, and ExoPlayer takes the channel on a fresh surface, with no error.
        until(1000) { player.loadGeneration > gen && player.load.lastMpvError != null && (player.load.pendingExoStart || player.exoActive) }
        // The handover leaves no error for the HUD to show, and mpv is inactive once ExoPlayer has
        // the channel.
        assertEquals(null, player.error.value)
        assertTrue(!player.mpvActiveState.value)
        // A null engine clears the pin for this channel's key, so later tests start on the default
        // engine.
        runBlocking { player.pinEngine(player.currentMeta.value.pinKey!!, null) }
    }

    @Test
    fun theGreenKeyFullScreenOpensTheSubtitleDialog() {
        val (activity, _) = fullScreenOnAlpha()
        // Green is bound to the subtitle controls until the user changes it; the shell leaves the key to the HUD.
        press(KeyEvent.KEYCODE_PROG_GREEN)
        // The off entry of the subtitle dialog is the sign that the green key opened it.
        until(1000) { app.getString(R.string.common_off) in texts(activity) }
    }

    @Test
    fun recordNowFromTheHudRecordsThePlayingChannel() {
        val (activity, channels) = fullScreenOnAlpha()
        val alpha = channels.first { it.name == "Alpha News" }
        // The recording manager, read back below through profile 1's recordings.
        val recordings = koin.get<RecordingManager>()
        click(activity, app.getString(R.string.recording_record))
        // The recording of what plays now stands in the profile's recordings, on the channel, from now on.
        until(1000) { runBlocking { recordings.observe(1L).first() }.any { it.channelId == alpha.id && it.stopMs > System.currentTimeMillis() } }
        // Stops every recording of the profile, so none keep running after the test.
        runBlocking { recordings.observe(1L).first().forEach { recordings.stop(it.id) } }
    }

    @Test
    fun theAudioAndSubtitleDialogsListTheTracksAndPickOne() {
        val mkv = File(app.cacheDir, "two-languages.mkv").apply { writeBytes(twoAudioTrackMkv()) }
        val srt = File(app.cacheDir, "film.srt").apply { writeText("1\n00:00:00,000 --> 00:00:09,000\nHello\n") }
        // A surface from a SurfaceTexture is attached before the load, so the player has somewhere
        // to render.
        player.attachSurface(android.view.Surface(android.graphics.SurfaceTexture(0)))
        // startPaused loads the file without playing it, so track selection can be checked while
        // nothing moves on.
        player.loadUrl(mkv.toURI().toString(), MediaMeta(title = "Film"), isLive = false, startPaused = true)
        // Both audio tracks must be known before the dialog can list them.
        until(1000) { player.load.fileLoaded && player.tracks(TrackLabelKind.AUDIO).size == 2 }
        // Adds the SRT as an external subtitle, so the subtitle dialog has a track to offer.
        runBlocking { player.showExternalSubtitle(srt, 0) }
        // Assigning started lets press and the fixture's teardown reach this bare activity, which
        // has no shell.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { started = it }.get()
        activity.setContent { Hud() }
        // The engine is read again on every call, and !! fails if ExoPlayer is not running.
        val exo = { player.exoEngine!!.exo }
        until(1000) { app.getString(R.string.player_hud_audio) in texts(activity) }

        click(activity, app.getString(R.string.player_hud_audio))
        until(1000) { texts(activity).containsAll(listOf("English", "Deutsch")) }
        click(activity, "Deutsch")
        // The pick counts only once ExoPlayer reports a selected audio group labelled Deutsch.
        until(1000) { exo().currentTracks.groups.any { it.type == C.TRACK_TYPE_AUDIO && it.isSelected && it.getTrackFormat(0).label == "Deutsch" } }

        click(activity, app.getString(R.string.player_hud_subtitles))
        until(1000) { app.getString(R.string.common_off) in texts(activity) }
        click(activity, app.getString(R.string.common_off))
        // Off deselects every text track in ExoPlayer.
        until(1000) { !exo().currentTracks.isTypeSelected(C.TRACK_TYPE_TEXT) }
        click(activity, app.getString(R.string.player_hud_subtitles))
        val subtitle = app.getString(R.string.player_subtitle_track_number, 1)
        // The subtitle may be listed by its track number or by a language name, so either label is
        // accepted and the one shown is clicked.
        until(1000) { subtitle in texts(activity) || "English" in texts(activity) }
        click(activity, texts(activity).first { it == subtitle || it == "English" })
        until(1000) { exo().currentTracks.isTypeSelected(C.TRACK_TYPE_TEXT) }
        assertTrue(player.tracks(TrackLabelKind.SUBTITLE).isNotEmpty())
    }

    @Test
    fun aZoomPickedForAChannelComesBackForItAloneAndOtherChannelsTakeTheDefaultZoom() {
        // The default zoom is set before the shell starts, so Alpha opens in 4:3.
        runBlocking { koin.get<SettingsRepository>().setDefaultZoom(ZoomMode.FORCE_4_3.name) }
        val (activity, _) = fullScreenOnAlpha()
        until(1000) { player.zoomMode.value == ZoomMode.FORCE_4_3 }
        click(activity, app.getString(R.string.player_hud_zoom))
        until(1000) { app.getString(ZoomMode.FILL.labelRes) in texts(activity) }
        click(activity, app.getString(ZoomMode.FILL.labelRes))
        until(1000) { player.zoomMode.value == ZoomMode.FILL }
        press(KeyEvent.KEYCODE_CHANNEL_UP)
        // Channel 102 has no zoom of its own, so it takes the 4:3 default.
        until(1000) { opened("/102.") && player.zoomMode.value == ZoomMode.FORCE_4_3 }
        press(KeyEvent.KEYCODE_CHANNEL_DOWN)
        // Back on 101, the FILL zoom picked for it earlier comes back.
        until(1000) { opened("/101.") && player.zoomMode.value == ZoomMode.FILL }
    }

    @Test
    fun anAudioLanguagePickedForATitleComesBackForItAloneAndOtherTitlesTakeThePreferredLanguage() {
        val mkv = File(app.cacheDir, "two-languages.mkv").apply { writeBytes(twoAudioTrackMkv()) }
        // German is the preferred audio language for profile 1, the profile that the pin keys
        // below begin with.
        runBlocking { koin.get<SettingsRepository>().apply { setActiveProfile(1L); setPreferredAudioLang("de") } }
        player.attachSurface(android.view.Surface(android.graphics.SurfaceTexture(0)))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { started = it }.get()
        activity.setContent { Hud() }
        // Every title plays the same file; only the ref in its title and pin key differs, so a
        // remembered track can only come from the pin key.
        fun play(ref: String) = player.loadUrl(mkv.toURI().toString(), MediaMeta(title = "Film $ref", pinKey = "1:MOVIE:$ref"), isLive = false, startPaused = true)
        // The safe calls keep heard false instead of throwing while ExoPlayer is not running yet.
        fun heard(label: String) = player.exoEngine?.exo?.currentTracks?.groups.orEmpty()
            .any { it.type == C.TRACK_TYPE_AUDIO && it.isSelected && it.getTrackFormat(0).label == label }
        play("201")
        // Movie 201 starts with the preferred German track.
        until(1000) { heard("Deutsch") }
        click(activity, app.getString(R.string.player_hud_audio))
        until(1000) { "English" in texts(activity) }
        click(activity, "English")
        until(1000) { heard("English") }
        play("202")
        // 202 has no pick of its own and follows the preference.
        until(1000) { heard("Deutsch") }
        play("201")
        // 201 comes back with the English track picked for it.
        until(1000) { heard("English") }
    }

    @Test
    fun withNoAudioLanguagePreferredAMovieStartsInItsOriginalLanguage() {
        val mkv = File(app.cacheDir, "two-languages.mkv").apply { writeBytes(twoAudioTrackMkv()) }
        runBlocking {
            // The provider's Fast Road (its movie 201), matched to the metadata service's title, whose original language is German.
            syncedXtream(1L)
            koin.get<SettingsRepository>().apply { setActiveProfile(1L); setMetadataServerUrl(metadata.baseUrl); setTmdbApiKey("standin-key") }
            // Both !! fail if the sync did not store movie 201 for profile 1.
            val movie = db.movieDao().getById(db.userDataKeyDao().movieId(1L, "201")!!)!!
            // Matching the movie's metadata key to entry 501 lets the player find the title's
            // original language.
            db.metadataDao().upsertMatch(MetadataMatchEntity(MetadataRepository.movieKey(movie), 501))
        }
        player.attachSurface(android.view.Surface(android.graphics.SurfaceTexture(0)))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { started = it }.get()
        activity.setContent { Hud() }
        // No audio language is preferred, so the choice of the German track can only come from the
        // matched metadata.
        player.loadUrl(mkv.toURI().toString(), MediaMeta(title = "Fast Road", pinKey = "1:MOVIE:201"), isLive = false, startPaused = true)
        until(1000) {
            player.exoEngine?.exo?.currentTracks?.groups.orEmpty()
                .any { it.type == C.TRACK_TYPE_AUDIO && it.isSelected && it.getTrackFormat(0).label == "Deutsch" }
        }
    }

    @Test
    fun aZapIsTimedFromTheChannelKeyToTheFirstFrame() {
        // Diagnostics logging is turned on so the zap timing is written to the log.
        LiveDiagnosticsLog.setEnabled(true)
        fullScreenOnAlpha()
        press(KeyEvent.KEYCODE_CHANNEL_UP)
        until(1000) { opened("/102.") }
        // The stand-in's streams carry no picture: the first frame is the one ExoPlayer reports.
        player.onFirstFrame(player.firstFrame.current)
        // The timing line is searched in the logs of the OwnTV-Live tag through ShadowLog.
        assertTrue(ShadowLog.getLogsForTag("OwnTV-Live").any { "(zap key press to first frame " in it.msg })
        // Logging is turned off again for the tests that follow.
        LiveDiagnosticsLog.setEnabled(false)
    }

    @Test
    fun contentTheScreenCouldMatchBetterOffersAutoFrameRateAndTurningItOnSwitchesTheScreensMode() {
        // The screen runs at 60 Hz and can also run at 50 Hz.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, Display.Mode(1, 1920, 1080, 60f), Display.Mode(2, 1920, 1080, 50f))
        val (activity, _) = fullScreenOnAlpha()
        // 0 is the window's preferred mode while no mode is asked for.
        fun mode() = activity.window.attributes.preferredDisplayModeId
        // The channel turns out to run at 25 fps (Robolectric decodes no picture to tell it).
        player._videoFps.value = 25f
        val turnOn = app.getString(R.string.player_frame_rate_turn_on)
        // The offer is looked for in all windows, since it opens in a window of its own.
        until(1000) { windowNodes().any { turnOn in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } } }
        // Auto frame rate is off until the offer is taken: the screen keeps its mode.
        assertEquals(0, mode())
        clickInWindows(turnOn)
        // Taking the offer makes the window ask for mode 2, the 50 Hz one.
        until { mode() == 2 }
        // Taking the offer also records that it has been shown.
        assertTrue(runBlocking { koin.get<SettingsRepository>().autoFrameRatePrompted.first() })
    }

    @Test
    fun anItemWithSoundAndNoPictureShowsTheAudioOnlyBadge() {
        val activity = fullScreenOnFastRoad()
        val badge = app.getString(R.string.player_audio_only_title)
        // The movie plays first without the badge, so its appearance below is tied to the new
        // file.
        assertTrue(badge !in texts(activity))
        val mkv = File(app.cacheDir, "two-languages.mkv").apply { writeBytes(twoAudioTrackMkv()) }
        // The file carries audio tracks only, so the player finds sound and no picture.
        player.loadUrl(mkv.toURI().toString(), MediaMeta(title = "Film"), isLive = false)
        until(1000) { badge in texts(activity) }
    }

    /** The HUD over the player, on a title of its own. */
    @androidx.compose.runtime.Composable
    private fun Hud() = PlayerHud(
        player, false, null, player.buffering, player.error, player.zoomMode, true, {}, 0, false, {}, {}, {}, null, {},
        { emptyList() }, { 0 }, { emptyList() }, null, null, false, null, false, {}, {},
    )

    /** A remote key to the focused view. */
    private fun press(code: Int) {
        // started must have been set, through the shell or by a test's own activity; press fails
        // otherwise.
        val activity = started!!.get()
        val down = SystemClock.uptimeMillis()
        // Down and up share the same down time, like a single short press.
        activity.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0))
        activity.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        // Idling 50 ms lets the handlers that the key posted to the main looper run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Lays the screens out again, so texts and focus are current for the next check.
        layoutScreens()
    }

    /** A Matroska file of 10 s of silent 8 kHz PCM in two audio tracks, "English" and "Deutsch". */
    private fun twoAudioTrackMkv(): ByteArray {
        // A 4-byte length whose top byte ORs the marker 0x10 with bits 24 and up: size(300) gives
        // 0x10 0x00 0x01 0x2C. The marker stays alone for lengths below 2^24, and the file is
        // about 320 KB.
        fun size(n: Int) = byteArrayOf((0x10 or (n ushr 24)).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte())
        // An element is its ID, its length, then its body.
        fun el(id: Long, body: ByteArray): ByteArray {
            // The ID's four bytes lose their leading zeros, so 0xAE is written as one byte and
            // 0x4282 as two.
            val idBytes = (0 until 4).map { (id ushr (8 * (3 - it))).toByte() }.dropWhile { it == 0.toByte() }.toByteArray()
            return idBytes + size(body.size) + body
        }
        // The value is written in two bytes, so it must stay below 65 536; the largest one here is
        // 9 000.
        fun uint(id: Long, v: Int) = el(id, byteArrayOf((v ushr 8).toByte(), v.toByte()))
        // The string's bytes go in without any terminator.
        fun str(id: Long, v: String) = el(id, v.toByteArray())
        // One track entry, where n serves as two of its fields, followed by its codec, language,
        // name and a nested element holding the sample rate as a 4-byte float.
        fun track(n: Int, lang: String, name: String) = el(0xAE, uint(0xD7, n) + uint(0x73C5, n) + uint(0x83, 2) +
            str(0x86, "A_PCM/INT/LIT") + str(0x22B59C, lang) + str(0x536E, name) +
            el(0xE1, el(0xB5, java.nio.ByteBuffer.allocate(4).putFloat(8000f).array()) + uint(0x9F, 1) + uint(0x6264, 16)))
        val out = ByteArrayOutputStream()
        // The header element goes first, before the segment.
        out.write(el(0x1A45DFA3, str(0x4282, "matroska") + uint(0x4287, 4) + uint(0x4285, 2)))
        // Ten clusters; the value written with each is s times 1000, from 0 to 9000.
        val clusters = (0 until 10).map { s ->
            val blocks = (1..2).map { t -> el(0xA3, byteArrayOf((0x80 or t).toByte(), 0, 0, 0x80.toByte()) + ByteArray(16_000)) }
            // reduce concatenates the two blocks into the cluster's body.
            el(0x1F43B675, uint(0xE7, s * 1000) + blocks.reduce(ByteArray::plus))
        }
        // The segment holds the info element, the two tracks and then all ten clusters,
        // concatenated.
        out.write(el(0x18538067, el(0x1549A966, el(0x2AD7B1, byteArrayOf(0x0F, 0x42, 0x40))) +
            el(0x1654AE6B, track(1, "eng", "English") + track(2, "ger", "Deutsch")) + clusters.reduce(ByteArray::plus)))
        // The header and the segment, in that order.
        return out.toByteArray()
    }
}
