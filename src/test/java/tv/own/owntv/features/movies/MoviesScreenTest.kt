/*
 * Draws MoviesScreen in a ComponentActivity under a 960×540 landscape television configuration and
 * drives it through the semantics tree and key events. shown() syncs a catalogue for a new profile
 * and fixes the settings each test relies on. It then resolves MovieViewModel from Koin and sets
 * the screen as content. Tests poll with until{} on texts, focus and the view model's flows. Popup
 * menus draw in their own windows, so they are reached through window-level helpers or the menu's
 * own view root.
 */
package tv.own.owntv.features.movies

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import java.time.Duration
import org.junit.Assert.assertNull
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewRootImpl
import tv.own.owntv.composeRoots
import tv.own.owntv.windowNodes
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.own.owntv.AppFixture
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.metadata.MetadataMode
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.until
import tv.own.owntv.click
import tv.own.owntv.texts
import tv.own.owntv.ui.components.InAppToastState
import tv.own.owntv.clickInWindows
import tv.own.owntv.all
import tv.own.owntv.root
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.player.OwnTVPlayer
import org.robolectric.Shadows.shadowOf

/** The movies screen drawn with MovieViewModel as Koin builds it, on a catalogue synced from the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MoviesScreenTest : AppFixture() {
    /**
     * Held so close() can cancel the view model's scope after each test.
     */
    private var vm: MovieViewModel? = null

    @After
    fun close() { vm?.viewModelScope?.cancel() }

    /**
     * Both ids are set by shown() and stay -1 until then. The resume test reads them to save
     * progress for the synced movie.
     */
    private var source = -1L
    private var profile = -1L

    /** The screen with the provider's catalogue synced for a new profile, movies resuming per [resume], in [layout]. */
    private fun shown(resume: SettingsRepository.ResumeMode, layout: SettingsRepository.VodLayout = SettingsRepository.VodLayout.GRID): Pair<MovieViewModel, ComponentActivity> {
        // Every setting is written before the view model is built. Metadata off keeps cards from
        // fetching details, and the external player off keeps playback in-app.
        runBlocking {
            profile = db.profileDao().insert(ProfileEntity(name = "P"))
            source = syncedXtream(profile)
            koin.get<SettingsRepository>().apply {
                setActiveProfile(profile)
                setVodLayout(layout)
                setVodViewMode(SettingsRepository.VodViewMode.GRID)
                setSortMovies(SettingsRepository.SortMode.PLAYLIST)
                setResumeMode(resume)
                setExternalPlayerMovies(false)
                setRememberCategoryMovies(false)
                setMetadataMode(MetadataMode.OFF)
            }
            // Empty customisations, so no hidden or renamed category changes what the rail shows.
            koin.get<CustomizationStore>().edit(profile, MediaType.MOVIE) { SectionCustomizations() }
        }
        // vm is recorded before the activity is built, so close() can still cancel it if building
        // the activity throws.
        val model = koin.get<MovieViewModel>().also { vm = it }
        // setup() takes the activity through create, start and resume, so the Compose content can
        // be set and laid out.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The back callback is empty and a fresh toast state is passed, so only the screen's own
        // handling is exercised.
        activity.setContent { MoviesScreen(model, {}, InAppToastState()) }
        return model to activity
    }

    @Test
    fun theRailShowsTheCategoriesWithTheirCountsAndOkOnOneChoosesIt() {
        val (model, activity) = shown(SettingsRepository.ResumeMode.ASK)
        // The rail must show the All movies total of 3 titles and each category's count: Action 2,
        // Comedy 1. containsAll ignores where each text sits.
        until { texts(activity).containsAll(listOf("All movies", "3 titles", "Action", "2", "Comedy", "1")) }

        // OK on a category of the rail shows its titles, counted in the header.
        click(activity, "Comedy")
        // The choice is checked in the view model's selected key and in the header, which uses the
        // singular "1 title".
        until { model.selectedKey.value is LiveKey.Folder && "1 title" in texts(activity) }
        // The rail item is looked up by the selected key to confirm that Comedy was chosen, not
        // another folder.
        assertEquals("Comedy", model.railItems.value.first { it.key == model.selectedKey.value }.label)
    }

    /**
     * True when some focused node's subtree, as all() walks it, carries a text equal to label. It
     * shows where focus landed after a change.
     */
    private fun focusedHolds(activity: ComponentActivity, label: String) = all(root(activity)).any { n ->
        n.config.getOrNull(SemanticsProperties.Focused) == true && all(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
    }

    /** Focuses the rail row [label] and long-presses it, opening its menu. */
    private fun longPress(activity: ComponentActivity, label: String) {
        // Takes the last node that has a long-click action and holds label in its subtree.
        val row = all(root(activity)).last { n ->
            n.config.getOrNull(SemanticsActions.OnLongClick) != null && all(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        }
        // Focus comes first, as a remote's held OK acts on the focused row.
        row.config[SemanticsActions.RequestFocus].action!!.invoke()
        row.config[SemanticsActions.OnLongClick].action!!.invoke()
    }

    @Test
    fun hidingACategoryFromItsMenuHandsFocusBackToTheRail() {
        val (_, activity) = shown(SettingsRepository.ResumeMode.ASK)
        until { "Comedy" in texts(activity) }
        longPress(activity, "Comedy")
        // The menu opens in its own window after the long-press, so the click is retried until a
        // Hide entry exists there.
        until { runCatching { clickInWindows("Hide") }.isSuccess }
        // The focused row goes with its category; the rail's selected row takes the focus.
        until { "Comedy" !in texts(activity) && focusedHolds(activity, "All movies") }
    }

    @Test
    fun theHeldOkThatOpensACategoryMenuChoosesNothingThereAndMoveListsEveryFolder() {
        val (model, activity) = shown(SettingsRepository.ResumeMode.ASK)
        until { "Comedy" in texts(activity) }
        longPress(activity, "Comedy")
        // Waits on window nodes rather than the activity's texts, because the menu draws in a
        // separate window.
        until { windowNodes().any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Hide" } } }
        // The menu's window takes the keys, as on a device.
        val menu = composeRoots().last().view
        // The newest compose root is the menu. Giving its view root window focus lets queued key
        // events reach the menu instead of the activity.
        Shadow.extract<ShadowViewRootImpl>(menu.viewRootImpl).callWindowFocusChanged(true)
        // ok sends one ACTION_DOWN per repeat count, all sharing one down time, then a single
        // ACTION_UP. It idles the main looper 200 ms so the events are handled. ok(1, 2) is the
        // tail of a held press, and ok(0) is a fresh one.
        fun ok(vararg repeats: Int) {
            val down = SystemClock.uptimeMillis()
            repeats.forEach { menu.viewRootImpl.enqueueInputEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, it)) }
            menu.viewRootImpl.enqueueInputEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
        // The hold's repeats and release reach the menu it opened, and choose nothing there.
        ok(1, 2)
        // The held OK's repeats and release must choose nothing, so no category move is pending.
        assertNull(model.categoryMove.value)
        // A press of its own chooses Move, whose list shows every folder of the rail.
        ok(0)
        // The move list is read from the newest window's unmerged semantics, so each folder name
        // is its own text. Both Action and Comedy must be offered.
        until { model.categoryMove.value != null && all(composeRoots().last().semanticsOwner.unmergedRootSemanticsNode).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }.containsAll(listOf("Action", "Comedy")) }
    }

    @Test
    fun backInTheCinematicCategorySheetClosesItAndFocusesTheTitles() {
        // In the CINEMATIC layout the categories open from a Categories control. The wait also
        // needs Comedy among the view model's rail items.
        val (model, activity) = shown(SettingsRepository.ResumeMode.ASK, SettingsRepository.VodLayout.CINEMATIC)
        until { "Categories" in texts(activity) && model.railItems.value.any { it.label == "Comedy" } }
        click(activity, "Categories")
        until { "Comedy" in texts(activity) }
        // Back goes through the activity's dispatcher, as the system back key would.
        activity.onBackPressedDispatcher.onBackPressed()
        // Back must close the sheet, leave a movie selected and some node focused.
        until { "Comedy" !in texts(activity) && model.selectedMovie.value != null && all(root(activity)).any { it.config.getOrNull(SemanticsProperties.Focused) == true } }
        // The screen handled back itself, so the activity is not finishing.
        assertEquals(false, activity.isFinishing)
    }

    @Test
    fun okOnAPartWatchedMovieResumesPerTheResumeModeAndAnExternalPlayerTakesItWhereSet() {
        // ASK is only the starting mode; each playsFrom call sets its own.
        val (model, activity) = shown(SettingsRepository.ResumeMode.ASK)
        val player = koin.get<OwnTVPlayer>()
        val chase = runBlocking { db.movieDao().searchList("Night Chase", listOf(source), 5).single() }
        // 1 200 000 ms watched of 6 000 000 ms, so the movie is part-watched and a resume choice
        // applies.
        runBlocking { db.progressDao().save(PlaybackProgressEntity(profile, MediaType.MOVIE, chase.id, null, 1_200_000L, 6_000_000L)) }
        // The poster's title sits below its card: the card is found by the rating it carries.
        fun tapPoster() = all(root(activity)).last { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && all(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { "6.4" in it.text } }
        }.config[SemanticsActions.OnClick].action!!.invoke()
        until { "Night Chase" in texts(activity) }
        // playsFrom sets a mode, waits until the view model sees it, stops the player and taps the
        // poster. It answers the resume prompt when one is expected. It then checks that the
        // stream loaded with the expected start: 1 200 000 ms to resume, 0 to start over.
        fun playsFrom(mode: SettingsRepository.ResumeMode, startMs: Long, answer: String? = null) {
            runBlocking { koin.get<SettingsRepository>().setResumeMode(mode) }
            until { model.resumeMode.value == mode }
            // Stopping first clears currentUrl, so the wait below sees a fresh load rather than
            // the previous one.
            player.stop()
            tapPoster()
            if (answer != null) until { runCatching { clickInWindows(answer) }.isSuccess }
            until { player.currentUrl == chase.streamUrl }
            // pendingSeekMs holds the start position queued for the loaded stream.
            assertEquals(startMs, player.load.pendingSeekMs)
        }
        try {
            playsFrom(SettingsRepository.ResumeMode.ASK, 1_200_000L, answer = "Resume")
            playsFrom(SettingsRepository.ResumeMode.ASK, 0L, answer = "Start over")
            // ALWAYS resumes without a prompt, and NEVER below starts at 0 without one.
            playsFrom(SettingsRepository.ResumeMode.ALWAYS, 1_200_000L)
            playsFrom(SettingsRepository.ResumeMode.NEVER, 0L)

            // With the external player set, the stream goes to another app instead.
            player.stop()
            runBlocking { koin.get<SettingsRepository>().setExternalPlayerMovies(true) }
            until { model.externalPlayerOn.value }
            tapPoster()
            // Robolectric records started activities. The next one must carry the movie's stream
            // URL as its data, while the in-app player stays empty.
            until { shadowOf(app).peekNextStartedActivity() != null }
            assertEquals(chase.streamUrl, shadowOf(app).nextStartedActivity.dataString)
            assertEquals(null, player.currentUrl)
        } finally {
            // Runs even when an assertion fails, so the playing player and the external-player
            // setting don't carry over.
            player.stop()
            runBlocking { koin.get<SettingsRepository>().setExternalPlayerMovies(false) }
        }
    }

    @Test
    fun aMatchedMoviesMenuOffersItsTrailerWhichPlaysOverTheScreenAndBackReturnsToTheTitle() {
        val (model, activity) = shown(SettingsRepository.ResumeMode.ASK)
        // Metadata is switched on only after the screen is shown, overriding shown()'s OFF, so the
        // focused card's details can be fetched.
        runBlocking {
            koin.get<SettingsRepository>().apply {
                setMetadataServerUrl(metadata.baseUrl)
                setTmdbApiKey("standin-key")
                setMetadataMode(MetadataMode.PROVIDER_FIRST)
            }
        }
        until { "Fast Road" in texts(activity) }
        // Fast Road's card carries its rating; focused, its details (with the trailer's key) are fetched.
        fun holdsRating(n: SemanticsNode) = all(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { "7.1" in it.text } }
        // Fast Road's card is found by its 7.1 rating together with a long-click action.
        val card = all(root(activity)).last { n -> n.config.getOrNull(SemanticsActions.OnLongClick) != null && holdsRating(n) }
        card.config[SemanticsActions.RequestFocus].action!!.invoke()
        // The trailer's key arrives with the fetched details; the menu is opened only after it is
        // cached.
        until { model.selectedMovieMeta.value?.cache?.trailerKey == "fastroad01" }
        card.config[SemanticsActions.OnLongClick].action!!.invoke()
        // The Trailer entry is clicked in the menu's window, retried until it appears.
        until { runCatching { clickInWindows("Trailer") }.isSuccess }
        // The trailer's overlay is recognised by its "0:00 / 0:00" time text among all window
        // nodes.
        fun trailerShown() = "0:00 / 0:00" in windowNodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        until { trailerShown() }
        // Back leaves the trailer, with focus on the movie again.
        (composeRoots().last() as View).rootView.let { top ->
            top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            // Back is sent as a key down and up to the top window's root view, so the trailer's
            // window receives it rather than the activity's dispatcher.
            top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        // The trailer must be gone, with focus back on the card carrying the 7.1 rating.
        until {
            !trailerShown() && all(root(activity)).any { n ->
                n.config.getOrNull(SemanticsProperties.Focused) == true && holdsRating(n)
            }
        }
    }
}
