package tv.own.owntv.features.more

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.own.owntv.R
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.di.allModules
import tv.own.owntv.drainStores
import tv.own.owntv.until

/** The More hub's sheet as the shell draws it: its entries open the settings page and the about page, which lead into settings groups. */
@RunWith(RobolectricTestRunner::class)
class MoreScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = Room.inMemoryDatabaseBuilder(app, OwnTVDatabase::class.java).allowMainThreadQueries().build()
    private val koin = startKoin { androidContext(app); modules(allModules + module { single { db } }) }.koin
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    @After
    fun close() {
        controller.destroy()
        drainStores()
        stopKoin()
        db.close()
    }

    @Test
    fun entriesOpenTheirPagesAndSettingsGroups() {
        runBlocking { koin.get<SettingsRepository>().setActiveProfile(1L) }
        val opened = mutableListOf<Int?>()
        val activity = controller.get()
        activity.setContent {
            MoreScreen("Anna", "Demo", 0, "", {}, {}, { group, _ -> opened += group }, {}, { _, _ -> }, { _, _, _ -> }, {}, {})
        }
        until { app.getString(R.string.settings_about) in texts(activity) }

        click(activity, app.getString(R.string.settings_playlists))
        until { opened == listOf<Int?>(0) }
        click(activity, app.getString(R.string.settings_about))
        until { "5.2.1-share.9 · 0" in texts(activity) }
        click(activity, "OwnTV")
        assertEquals(listOf<Int?>(0, 8), opened)
    }

    private fun root(activity: ComponentActivity): SemanticsNode {
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode
    }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)

    private fun texts(activity: ComponentActivity) = all(root(activity)).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Clicks the innermost clickable node holding [label]. */
    private fun click(activity: ComponentActivity, label: String) {
        val target = all(root(activity)).last { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && all(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        }
        target.config[SemanticsActions.OnClick].action!!.invoke()
        until(rounds = 10) { true }
    }
}
