package tv.own.owntv.features.recovery

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The screen shown when the database can't open: retry at once, reset only on a second press. */
@RunWith(RobolectricTestRunner::class)
class DatabaseRecoveryScreenTest {
    @Test
    fun retryRunsAtOnceAndResetNeedsTwoPresses() {
        var retries = 0
        var resets = 0
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { DatabaseRecoveryScreen("disk I/O error", onRetry = { retries++ }, onResetData = { resets++ }) }
        idle()
        assertEquals(true, "disk I/O error" in texts(activity))

        click(activity, "Retry")
        assertEquals(1, retries)
        click(activity, "Reset app data")
        assertEquals(0, resets)
        click(activity, "Press again to erase all data")
        assertEquals(1, resets)
    }

    /** Runs the main looper a few frames on, so a changed state is drawn again. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun root(activity: ComponentActivity): SemanticsNode {
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode
    }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)

    private fun texts(activity: ComponentActivity) = all(root(activity)).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Clicks the clickable node holding [label]. */
    private fun click(activity: ComponentActivity, label: String) {
        val target = all(root(activity)).first { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && all(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        }
        target.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }
}
