package tv.own.owntv.features.shell

import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.KeyEvent
import java.lang.reflect.Proxy
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.settings.RemoteShortcutAction
import tv.own.owntv.core.settings.RemoteShortcutBinding
import tv.own.owntv.core.settings.RemoteShortcutBindings
import tv.own.owntv.core.settings.RemoteShortcutPress
import tv.own.owntv.player.PlaybackEngine

/** The rules the shell rests on: back closes one layer a press, and remote keys act as bound. */
@RunWith(RobolectricTestRunner::class)
class ShellRulesTest {
    private val playerMode = mutableStateOf(PlayerMode.NONE)
    private val showAvatarPicker = mutableStateOf(false)
    private val showPlaylistPicker = mutableStateOf(false)
    private val showExit = mutableStateOf(false)
    private val searchReturn = mutableStateOf<MainSection?>(null)
    private val homeReturn = mutableStateOf<MainSection?>(null)
    private val trendingSearchActive = mutableStateOf(false)
    private val restoreTrendingSearchFocus = mutableStateOf(false)
    private val focusedLayer = mutableStateOf(ShellLayer.CONTENT)
    private val log = mutableListOf<String>()

    private fun back(section: MainSection) = onBackPressed(playerMode, showAvatarPicker, showPlaylistPicker, showExit, section,
        mutableStateOf(false), { log += "open $it" }, searchReturn, focusedLayer, { log += "rail" }, { log += "exit player"; playerMode.value = PlayerMode.NONE }, homeReturn,
        trendingSearchActive, restoreTrendingSearchFocus)()

    @Test
    fun backClosesOneLayerAPressAndAsksToExitOnlyFromTheRail() {
        playerMode.value = PlayerMode.FULLSCREEN
        showAvatarPicker.value = true
        back(MainSection.HOME)
        assertEquals(listOf("exit player"), log)
        assertTrue(showAvatarPicker.value)
        back(MainSection.HOME)
        assertFalse(showAvatarPicker.value)
        // From a section's content back goes to the rail first; Settings goes back to More; a search hit returns to Search.
        back(MainSection.HOME)
        back(MainSection.SETTINGS)
        searchReturn.value = MainSection.MOVIES
        back(MainSection.MOVIES)
        // A series opened from Home returns to Home, even with the rail focused.
        homeReturn.value = MainSection.SERIES
        focusedLayer.value = ShellLayer.SIDEBAR
        back(MainSection.SERIES)
        // A search that Home's trending row opened goes back to Home, which takes focus back onto that row.
        trendingSearchActive.value = true
        back(MainSection.SEARCH)
        assertTrue(restoreTrendingSearchFocus.value && !trendingSearchActive.value)
        assertEquals(listOf("exit player", "rail", "open MORE", "open SEARCH", "open HOME", "open HOME"), log)
        back(MainSection.HOME)
        assertTrue(showExit.value)
        back(MainSection.HOME)
        assertFalse(showExit.value)
    }

    @Test
    fun remoteKeysActAsBoundShortOnReleaseLongAfterAHold() = runBlocking {
        val toggles = mutableListOf<String>()
        val engine = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlaybackEngine::class.java)) { _, m, _ ->
            toggles += m.name; null
        } as PlaybackEngine
        val backs = mutableListOf<Unit>()
        val dispatcher = OnBackPressedDispatcher().apply {
            addCallback(object : OnBackPressedCallback(true) { override fun handleOnBackPressed() { backs += Unit } })
        }
        val actions = mutableListOf<RemoteShortcutAction>()
        val bindings = RemoteShortcutBindings.defaults +
            RemoteShortcutBinding(AndroidKeyEvent.KEYCODE_PROG_RED, RemoteShortcutPress.LONG, RemoteShortcutAction.OPEN_SETTINGS)
        val handler = ShortcutKeyHandler(dispatcher, engine, null, mutableStateOf(bindings), mutableStateOf(true), mutableStateOf(0),
            mutableStateOf<Job?>(null), mutableStateOf(false), this, { actions += it }, playerMode)
        fun key(action: Int, code: Int) = handler(KeyEvent(AndroidKeyEvent(action, code)))
        val down = AndroidKeyEvent.ACTION_DOWN
        val up = AndroidKeyEvent.ACTION_UP

        // Red: short opens the guide on release; held 600 ms, its long binding opens Settings and the release adds nothing.
        assertTrue(key(down, AndroidKeyEvent.KEYCODE_PROG_RED))
        assertTrue(key(up, AndroidKeyEvent.KEYCODE_PROG_RED))
        key(down, AndroidKeyEvent.KEYCODE_PROG_RED)
        delay(700)
        key(up, AndroidKeyEvent.KEYCODE_PROG_RED)
        assertEquals(listOf(RemoteShortcutAction.OPEN_GUIDE, RemoteShortcutAction.OPEN_SETTINGS), actions)
        // Paging keys are left to the lists; an unbound key passes; back goes to the dispatcher on release.
        assertFalse(key(down, AndroidKeyEvent.KEYCODE_PAGE_DOWN))
        assertFalse(key(down, AndroidKeyEvent.KEYCODE_5))
        assertTrue(key(down, AndroidKeyEvent.KEYCODE_BACK))
        assertTrue(backs.isEmpty())
        assertTrue(key(up, AndroidKeyEvent.KEYCODE_BACK))
        assertEquals(1, backs.size)
        // Play/pause steers the docked player only while it is mini.
        assertFalse(key(down, AndroidKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        playerMode.value = PlayerMode.MINI
        assertTrue(key(down, AndroidKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertEquals(listOf("togglePlayPause"), toggles)
        assertEquals(2, actions.size)
    }
}
