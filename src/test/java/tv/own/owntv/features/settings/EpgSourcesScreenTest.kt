package tv.own.owntv.features.settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.work.Configuration
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.AppFixture
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.until
import tv.own.owntv.root
import tv.own.owntv.all
import tv.own.owntv.texts
import tv.own.owntv.click
import tv.own.owntv.clickInWindows

/** From the settings hub: open the guide feeds page, add a feed through its form and see its counts on the row, rename it, delete it. */
@RunWith(RobolectricTestRunner::class)
class EpgSourcesScreenTest : AppFixture() {

    init {
        // Adding a feed schedules its background refresh.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
    }

    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    @After
    fun close() {
        controller.destroy()
    }

    @Test
    fun addEditAndDeleteAFeedFromTheHub() {
        runBlocking { koin.get<SettingsRepository>().setGuideDaysToKeep(3) }
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        val activity = controller.get()
        activity.setContent { SettingsScreen(onBack = {}) }
        until { "Guide (EPG)" in texts(activity) }
        click(activity, "Guide (EPG)")
        click(activity, "Add guide")

        // Name first, then the URL; the button saves them in that order.
        val fields = all(root(activity)).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        fields[0].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Provider guide"))
        fields[1].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("${server.baseUrl()}/xmltv.php?username=demo&password=secret"))
        until { "Add and sync" in texts(activity) }
        click(activity, "Add and sync")

        until(1000) { "4 channels, 120 programmes" in texts(activity) }
        assertEquals("Provider guide", koin.get<EpgSourceStore>().getAll().single().name)

        // The row's Edit action opens the form on the feed; a new name is saved without a new import.
        click(activity, "Provider guide")
        until { runCatching { clickInWindows("Edit") }.isSuccess }
        until { "Save and sync" in texts(activity) }
        all(root(activity)).first { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "Provider guide" }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Renamed guide"))
        until { all(root(activity)).any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "Renamed guide" } }
        click(activity, "Save and sync")
        until { "Renamed guide" in texts(activity) && "Save and sync" !in texts(activity) }
        assertEquals("Renamed guide", koin.get<EpgSourceStore>().getAll().single().name)

        // Delete asks first; the page is then empty.
        click(activity, "Renamed guide")
        until { runCatching { clickInWindows("Delete") }.isSuccess }
        until { runCatching { clickInWindows("OK") }.isSuccess }
        until(1000) { "No guide sources yet" in texts(activity) }
        assertEquals(emptyList<Any>(), koin.get<EpgSourceStore>().getAll())
    }

    @Test
    fun aPlaylistsOwnGuideIsPickedAsAFeed() {
        runBlocking { syncedXtream(1L); koin.get<SettingsRepository>().setActiveProfile(1L) }
        val activity = controller.get()
        activity.setContent { SettingsScreen(onBack = {}) }
        until { "Guide (EPG)" in texts(activity) }
        click(activity, "Guide (EPG)")
        click(activity, "Add guide")
        until { "User agent" in texts(activity) }
        click(activity, "User agent")

        // The playlist's guide is offered under its name, its account hidden; picking it saves it as a feed.
        val guide = "${server.baseUrl()}/xmltv.php?username=demo&password=secret"
        until { runCatching { clickInWindows("${server.baseUrl()}/xmltv.php?username=***&password=***") }.isSuccess }
        until { koin.get<EpgSourceStore>().getAll().isNotEmpty() }
        assertEquals("X" to guide, koin.get<EpgSourceStore>().getAll().single().let { it.name to it.url })
    }
}
