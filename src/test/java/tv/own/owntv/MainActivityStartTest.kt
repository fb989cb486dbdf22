package tv.own.owntv

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.After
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
import tv.own.owntv.core.database.OwnTVDatabase

/** The app starts as Android starts it: the manifest's Application, then its TV launcher activity, into the first-run wizard. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MainActivityStartTest {
    private var started: ActivityController<out MainActivity>? = null

    @After
    fun tearDown() {
        drainStores()
        // The shell's composition goes, and what it queued on the main looper runs, before the looper is reset:
        // a frame left pending would keep every later test's Compose state from being drawn.
        started?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        GlobalContext.get().get<OwnTVDatabase>().close()
        stopKoin()
    }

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
        fun texts(n: SemanticsNode): List<String> =
            n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + n.children.flatMap(::texts)
        while (activity.getString(R.string.setup_welcome_title) !in texts(root.semanticsOwner.unmergedRootSemanticsNode) &&
            System.currentTimeMillis() < deadlineWizard) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(activity.getString(R.string.setup_welcome_title) in texts(root.semanticsOwner.unmergedRootSemanticsNode))
    }
}
