package tv.own.owntv.features.multiview

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.own.owntv.AppFixture
import tv.own.owntv.R
import tv.own.owntv.click
import tv.own.owntv.clickInWindows
import tv.own.owntv.layoutScreens
import tv.own.owntv.player.LiveEnginePool
import tv.own.owntv.player.LivePreviewEngine
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.texts
import tv.own.owntv.until

/** Multiview as the shell opens it from Live TV, on the provider stand-in's channels. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MultiviewWallTest : AppFixture(mainThreadQueries = false) {
    @Test
    fun liveTvOpensTheWallOnThePreviewedChannelAndATileTakesAPickedChannelThenGoesFullScreen() {
        val (activity, channels) = startShell {
            setMultiviewEnabled(true)
            setMultiviewTiles(2)
        }
        val (first, second) = channels[0] to channels[1]
        val addChannel = app.getString(R.string.multiview_add_channel)
        val pool = koin.get<LiveEnginePool>()

        until(1000) { app.getString(R.string.common_nav_live_tv) in texts(activity) }
        click(activity, app.getString(R.string.common_nav_live_tv))
        until(1000) { first.name in texts(activity) }
        // OK on a channel previews it; the wall opens on the previewed channel.
        click(activity, first.name)
        val preview = koin.get<LivePreviewEngine>()
        until(1000) { preview.currentUrl != null }
        click(activity, app.getString(R.string.settings_vp_cat_multiview))
        until(1000) { addChannel in texts(activity) && pool.engineFor(0).currentUrl != null }

        // OK on the empty second tile shows Live TV to pick its channel; the pick fills it.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        until(1000) { second.name in texts(activity) && addChannel !in texts(activity) }
        // The first OK previews the channel, the second picks it.
        click(activity, second.name)
        until(1000) { preview.currentUrl != null }
        click(activity, second.name)
        until(1000) { pool.engineFor(1).currentUrl != null && first.name in texts(activity) && addChannel !in texts(activity) }

        // MENU (as a long OK) opens the tile's menu; full screen plays that tile's channel on the main player.
        press(KeyEvent.KEYCODE_MENU)
        until(1000) { runCatching { clickInWindows(app.getString(R.string.multiview_fullscreen)) }.isSuccess }
        val player = koin.get<OwnTVPlayer>()
        until(1000) { player.currentUrl != null }
        assertEquals(second.name, player.currentMeta.value.title)
    }

    /** A remote key to the focused view, held [holdMs] between its press and release. */
    private fun press(code: Int, holdMs: Long = 0) {
        val activity = started!!.get()
        val down = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs + 20))
        activity.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        layoutScreens()
    }
}
