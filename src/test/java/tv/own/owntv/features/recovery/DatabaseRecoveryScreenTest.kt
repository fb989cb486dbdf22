/*
 * Renders DatabaseRecoveryScreen in a bare ComponentActivity and counts calls to its retry and
 * reset callbacks. The shared texts and click helpers find and press controls by their labels.
 * After setContent and after key input, the main looper is advanced so composition runs before the
 * screen is read.
 */
package tv.own.owntv.features.recovery

import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.own.owntv.texts
import tv.own.owntv.click

/** The screen shown when the database can't open: retry at once, reset only on a second press. */
@RunWith(RobolectricTestRunner::class)
class DatabaseRecoveryScreenTest {
    @Test
    fun retryRunsAtOnceAndResetNeedsTwoPresses() {
        var retries = 0
        var resets = 0
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The error message passed in must appear on screen as text.
        activity.setContent { DatabaseRecoveryScreen("disk I/O error", onRetry = { retries++ }, onResetData = { resets++ }) }
        idle()
        assertEquals(true, "disk I/O error" in texts(activity))

        click(activity, "Retry")
        assertEquals(1, retries)
        // The first reset press only arms it and relabels the button; the relabelled button must
        // be pressed for the reset to run.
        click(activity, "Reset app data")
        assertEquals(0, resets)
        click(activity, "Press again to erase all data")
        assertEquals(1, resets)
    }

    @Test
    fun okOnTheFirstShownScreenRetries() {
        var retries = 0
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // With no message and no prior click, a DPAD centre press should reach Retry, so Retry
        // must hold the first focus.
        activity.setContent { DatabaseRecoveryScreen(null, onRetry = { retries++ }, onResetData = {}) }
        idle()
        // Down and up are both dispatched, as a remote sends them.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        idle()
        assertEquals(1, retries)
    }

    /** Runs the main looper a few frames on, so a changed state is drawn again. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}
