/*
 * Drives the settings hub's Playlists page in a Robolectric ComponentActivity, with SetupViewModel
 * from Koin and the provider server from AppFixture. Two helpers set the starting point:
 * importedList makes a profile and imports the M3U playlist through the view model, and
 * typedInForm makes a profile and walks the UI to the typed-in add-source form. The tests edit a
 * playlist, add an Xtream one and sync its guide, show the warning for a channel list that breaks
 * off on a local HttpServer, and pick a startup channel. close() ends the activity and cancels
 * both coroutine scopes.
 */
package tv.own.owntv.features.settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.viewModelScope
import androidx.work.Configuration
import androidx.work.WorkManager
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.AppFixture
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.all
import tv.own.owntv.click
import tv.own.owntv.core.settings.PlaylistAutoRefresh
import tv.own.owntv.core.settings.PlaylistRefresh
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.settings.StartupMode
import tv.own.owntv.core.setup.SourceImporter.ImportState
import tv.own.owntv.features.setup.SetupViewModel
import tv.own.owntv.root
import tv.own.owntv.texts
import tv.own.owntv.type
import tv.own.owntv.until
import tv.own.owntv.clickInWindows

/** From the settings hub's playlists page, whose rows count what each playlist holds: add a playlist in the add-source form once it is valid and sync its guide when asked, or edit one, import it again, and keep its row. */
@RunWith(RobolectricTestRunner::class)
class ManageSourcesScreenTest : AppFixture() {
    /**
     * One SetupViewModel serves both helpers and the screens; close() cancels its scope.
     */
    private val vm = koin.get<SetupViewModel>()

    init {
        // WorkManager.initialize throws if called a second time in one process, so it runs only
        // when no earlier test did it.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
    }

    /**
     * setup() takes the activity through create, start and resume, so tests can set content on it
     * straight away.
     */
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    @After
    fun close() {
        controller.destroy()
        vm.viewModelScope.cancel()
        // The app-wide CoroutineScope from Koin is cancelled as well, so work it launched does not
        // run on after the test.
        koin.get<CoroutineScope>().cancel()
    }

    /** A profile, and the provider's M3U playlist imported into it as "List", refreshed per [refresh]; the import's end state. */
    private fun importedList(refresh: PlaylistAutoRefresh): ImportState {
        // createProfile reports completion only through its callback; this flag lets until() wait
        // for it before the import starts.
        var created = false
        vm.createProfile("Me", "Me") { created = true }
        until { created }
        val url = "${server.baseUrl()}/get.php?username=demo&password=secret&type=m3u_plus"
        vm.startM3u("List", url, "", "", "", PlaylistRefresh(refresh), true)
        // Any state other than Running ends the wait, so a failed import returns too; callers that
        // need Success cast the result themselves.
        until { vm.state.value !is ImportState.Running }
        // The end state is read before reset() is called, so the caller still gets it.
        return vm.state.value.also { vm.reset() }
    }

    /** A profile, and the playlists page's add-source form, typed in, open on the activity. */
    private fun typedInForm(): ComponentActivity {
        var created = false
        vm.createProfile("Me", "Me") { created = true }
        until { created }
        val activity = controller.get()
        activity.setContent { SettingsScreen(onBack = {}) }
        // Each step waits for the next page's text before clicking, because navigation and
        // recomposition settle on the looper, not at once.
        until { "Playlists" in texts(activity) }
        click(activity, "Playlists")
        until { "Add playlist" in texts(activity) }
        click(activity, "Add playlist")
        until { "Type it in here" in texts(activity) }
        click(activity, "Type it in here")
        until { "Server URL" in texts(activity) }
        // The activity is returned with the Xtream fields showing; tests fill them by index with
        // type().
        return activity
    }

    @Test
    fun editAPlaylistFromThePlaylistsPage() {
        // The cast fails the test unless the import succeeded; its sourceId is checked against the
        // database at the end.
        val id = (importedList(PlaylistAutoRefresh.HOURS_6) as ImportState.Success).sourceId

        val activity = controller.get()
        activity.setContent { SettingsScreen(onBack = {}) }
        until { "Playlists" in texts(activity) }
        click(activity, "Playlists")
        until { "List" in texts(activity) }
        // The row counts what the playlist holds.
        until { "M3U · 5 channels, 3 movies, 2 series" in texts(activity) }
        click(activity, "List")
        // Edit sits in a popup window that the row click opens, so clickInWindows is retried until
        // that window exists.
        until { runCatching { clickInWindows("Edit") }.isSuccess }

        // The form starts from the playlist and its scheduled refresh.
        until { "Save changes" in texts(activity) }
        // The HOURS_6 refresh given at import shows as the form's refresh choice.
        assertTrue("Every 6 hours" in texts(activity))
        // The name field is found by its current text rather than its position, then changed
        // through its SetText semantics action.
        val name = all(root(activity)).first { n -> n.config.getOrNull(SemanticsProperties.EditableText)?.text == "List" }
        name.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Renamed"))
        // Waits until the new text is shown before saving, so the save sees it.
        until { all(root(activity)).any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "Renamed" } }
        click(activity, "Save changes")

        // Saving imports the playlist again, which takes longer; OK then dismisses the result
        // dialog.
        until(1000) { "OK" in texts(activity) }
        click(activity, "OK")
        until { "Renamed" in texts(activity) && "Save changes" !in texts(activity) }
        // The same id with the new name shows the edit changed the existing row rather than adding
        // a second one.
        assertEquals(listOf(id to "Renamed"), runBlocking { db.sourceDao().getAllOnce() }.map { it.id to it.name })
    }

    @Test
    fun addAnXtreamPlaylistOnceTheFormsRequiredFieldsAreFilled() {
        val activity = typedInForm()
        // The Xtream fields in order: name, server, username, password.
        type(activity, 1, server.baseUrl())
        type(activity, 2, "demo")
        // Without a password there is nothing to start.
        assertFalse("Start import" in texts(activity))
        // Once the password is typed, the start button appears; until() waits for that
        // recomposition.
        type(activity, 3, "secret")
        until { "Start import" in texts(activity) }
        click(activity, "Start import")

        // The import runs against the provider, hence the longer wait for its result dialog.
        until(1000) { "OK" in texts(activity) }
        click(activity, "OK")
        until { "Add playlist" in texts(activity) }
        // Back on the list, exactly one playlist was saved, with the username typed into the form.
        assertEquals(listOf("demo"), runBlocking { db.sourceDao().getAllOnce() }.map { it.username })

        // The playlist's guide is downloaded when the user says so.
        val store = koin.get<EpgSourceStore>()
        // Sync now is offered in a window after the add; clicking it should leave the EPG store
        // with one source whose sync finished without an error.
        until { runCatching { clickInWindows("Sync now") }.isSuccess }
        until(1000) { store.getAll().singleOrNull()?.lastSyncAt != null }
        assertEquals(null, store.getAll().single().lastError)
    }

    @Test
    fun anImportWhoseChannelListBrokeOffSaysSoWhenDone() {
        // A server whose whole channel list breaks off after one channel, while each category's list is whole.
        val own = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path gets this handler, and the reply depends only on the query: the category
        // list, a one-channel list when a category is asked for, and otherwise a JSON array cut
        // off mid-object, so the full list cannot be parsed.
        own.createContext("/") { ex ->
            val q = ex.requestURI.rawQuery.orEmpty()
            val body = when {
                "get_live_categories" in q -> """[{"category_id":"1","category_name":"A"}]"""
                "get_live_streams" in q && "category_id" in q -> """[{"stream_id":"10","name":"One","category_id":"1"}]"""
                "get_live_streams" in q -> """[{"stream_id":"10","name":"One","category_id":"1"},{"stream_id":"""
                else -> "[]"
            }.toByteArray()
            // The length sent is the byte count of the body.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        own.start()
        try {
            val activity = typedInForm()
            // The server was bound to port 0, so the form points at the port the system actually
            // gave it.
            type(activity, 1, "http://127.0.0.1:${own.address.port}")
            type(activity, 2, "demo")
            type(activity, 3, "secret")
            until { "Start import" in texts(activity) }
            click(activity, "Start import")

            // The result dialog is read before it is dismissed; the two texts below are its note
            // about the part of the catalogue that may be missing.
            until(1000) { "OK" in texts(activity) }
            assertTrue("Some of the catalogue may be missing:" in texts(activity))
            assertTrue("Live TV: the full list broke off; the rest was read category by category" in texts(activity))
        } finally {
            // stop(0) shuts the server down without waiting, even when an assertion failed.
            own.stop(0)
        }
    }

    @Test
    fun theStartupChannelIsPickedOnThePlaylistsPage() {
        // OFF asks for no scheduled refresh; only the imported channels are needed here.
        importedList(PlaylistAutoRefresh.OFF)
        val settings = koin.get<SettingsRepository>()
        val profile = runBlocking { settings.activeProfileIdNow() }
        // Starting from HOME gives the row a known first value, which the wait below checks for.
        runBlocking { settings.setStartupMode(profile, StartupMode.HOME) }
        try {
            val activity = controller.get()
            activity.setContent { SettingsScreen(onBack = {}) }
            until { "Playlists" in texts(activity) }
            click(activity, "Playlists")
            until { "When the app opens" in texts(activity) && "Home" in texts(activity) }
            click(activity, "When the app opens")
            // The channel list opens in a popup window, so clicking it is retried until it exists.
            until { runCatching { clickInWindows("Goal TV") }.isSuccess }
            // Picking a channel switches the mode to SPECIFIC_CHANNEL and stores that channel,
            // both read back from the settings flows.
            until { runBlocking { settings.startupMode(profile).first() } == StartupMode.SPECIFIC_CHANNEL }
            assertEquals("Goal TV", runBlocking { settings.startupChannel(profile).first() }?.name)
            // The row shows the chosen channel.
            until { "Goal TV" in texts(activity) }
        } finally {
            // The settings outlive the test, so the mode goes back to HOME even when an assertion
            // failed.
            runBlocking { settings.setStartupMode(profile, StartupMode.HOME) }
        }
    }
}
