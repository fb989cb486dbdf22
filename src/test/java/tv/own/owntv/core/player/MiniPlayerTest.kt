package tv.own.owntv.core.player

import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.own.owntv.core.di.coreModule
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.settings.SettingsPositionFlow
import tv.own.owntv.features.shell.saveMiniPlayerPosition
import tv.own.owntv.features.shell.saveMiniPlayerSize

/** The docked mini player's corner and size, moved and resized as the shell does it, and saved. */
@RunWith(RobolectricTestRunner::class)
class MiniPlayerTest {
    private val settings = startKoin {
        androidContext(RuntimeEnvironment.getApplication())
        modules(coreModule)
    }.koin.get<SettingsRepository>()

    @After
    fun tearDown() {
        // The size is Compose state: its write queued Compose's apply step on the main looper, which
        // runs before the looper is reset, or Compose would stop redrawing in every later test.
        shadowOf(Looper.getMainLooper()).idle()
        stopKoin()
    }

    @Test
    fun movesRoundTheCornersAndResizesAndIsSaved() = runBlocking {
        // The settings outlive a test in this JVM: start from the default corner and size.
        settings.setMiniPlayerPosition(MiniPlayerPosition.DEFAULT.name)
        settings.setMiniPlayerSizePct(25)
        val positions = SettingsPositionFlow(settings.miniPlayerPosition.filterNotNull())
        var at = MiniPlayerPosition.fromName(settings.miniPlayerPosition.first())
        val seen = mutableListOf<MiniPlayerPosition>()
        repeat(4) {
            saveMiniPlayerPosition(settings, at)
            at = positions.first()
            seen += at
        }
        assertEquals(listOf(MiniPlayerPosition.BOTTOM_START, MiniPlayerPosition.TOP_START, MiniPlayerPosition.TOP_END, MiniPlayerPosition.BOTTOM_END), seen)

        val size = mutableIntStateOf(settings.miniPlayerSizePct.first())
        saveMiniPlayerSize(settings, size)
        assertEquals(35, settings.miniPlayerSizePct.first())
        size.intValue = 50
        saveMiniPlayerSize(settings, size)
        assertEquals(15, settings.miniPlayerSizePct.first())
    }

    @Test
    fun positionAndSizeRules() {
        assertEquals(MiniPlayerPosition.DEFAULT, MiniPlayerPosition.fromName("SIDEWAYS"))
        assertEquals(MiniPlayerPosition.TOP_START, MiniPlayerPosition.TOP_CENTER.next())
        assertEquals(10, MiniPlayerSize.clamp(3))
        assertEquals(50, MiniPlayerSize.clamp(80))
    }
}
