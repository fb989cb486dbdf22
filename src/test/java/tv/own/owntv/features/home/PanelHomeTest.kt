/*
 * Renders PanelHomeDashboard in a TV-sized Robolectric activity against two local HTTP servers:
 * one serves provider data and one serves panel data. Koin is started with every app module, this
 * class's in-memory Room database as a singleton, and the panel server's URL as a property. Fields
 * run in declaration order, so both servers exist before Koin reads `panel.baseUrl` and the
 * database exists before the module binds it. Each test waits with `until` for a panel title among
 * the window texts. It then clicks through and checks a callback it captured: the search query,
 * the hub route, or the absence of a refetch error.
 */
package tv.own.owntv.features.home

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.unit.dp
import androidx.room.Room
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.panel.PanelApiServer
import standin.provider.ProviderServer
import tv.own.owntv.clickInWindows
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.click
import tv.own.owntv.di.allModules
import tv.own.owntv.drainStores
import tv.own.owntv.texts
import tv.own.owntv.until

/** The panel home as the shell's Home section draws it: the panel's `api/home.php` rows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class PanelHomeTest {
    /**
     * The Robolectric application backs the database builder, Koin's androidContext and the
     * resource string lookups.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the server take any free port; `baseUrl()` later becomes the Xtream source's URL
     * in the first test.
     */
    private val provider = ProviderServer.start(0, File("stubs/standin/provider/data"))
    /**
     * Two home titles: "Storm Front" with id 11 and "Harbour Lights" with id 12 flagged as a
     * series; the first and second tests look for each by name.
     */
    private val panel = PanelApiServer(0, emptyList(), listOf(
        PanelApiServer.HomeTitle("Storm Front", 11, null, null),
        PanelApiServer.HomeTitle("Harbour Lights", 12, null, null, series = true),
    )).start()
    /**
     * allowMainThreadQueries lets the DAO calls inside runBlocking run on the test's main thread
     * without Room rejecting them.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, OwnTVDatabase::class.java).allowMainThreadQueries().build()
    /**
     * Koin is started globally here, so close must call stopKoin before the next test instance
     * starts it again.
     */
    private val koin = startKoin {
        androidContext(app)
        // The property carries this instance's panel URL; the last test swaps it for another
        // server's URL with setProperty.
        properties(mapOf("panelBaseUrl" to panel.baseUrl))
        // The extra module binds the in-memory database as OwnTVDatabase next to allModules.
        modules(allModules + module { single { db } })
    }.koin

    /**
     * drainStores runs before Koin stops and the database closes; both servers stop last.
     */
    @After
    fun close() { drainStores(); stopKoin(); db.close(); provider.stop(); panel.stop() }

    @Test
    fun panelRowsShowBesideTheLibraryAndATitleOpensASearchInOwnSources() {
        // Adds and syncs an Xtream source for a new profile and makes that profile active. It then
        // resets movie and series customisations to an empty SectionCustomizations, so nothing
        // hidden by another test applies.
        runBlocking {
            val profile = db.profileDao().insert(ProfileEntity(name = "P"))
            val repository = koin.get<SourceRepository>()
            // addSource returns the new source id, which sync takes directly.
            repository.sync(repository.addSource(SourceEntity(name = "X", type = SourceType.XTREAM, url = provider.baseUrl(), username = "demo", password = "secret"), profile))
            koin.get<SettingsRepository>().setActiveProfile(profile)
            for (type in listOf(MediaType.MOVIE, MediaType.SERIES)) koin.get<CustomizationStore>().edit(profile, type) { SectionCustomizations() }
        }
        // Set by the dashboard's third callback, which the test treats as the search action.
        var searched: String? = null
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { PanelHomeDashboard({}, {}, { searched = it }, {}, 0.dp, onEntryHook = null) }
        // The panel's first title leads the dashboard (the library has no such title).
        until { "Storm Front" in texts(activity) }

        // EXPLORE resolves panel_explore_title from resources each time it is read.
        click(activity, EXPLORE)
        // OK on a panel title offers it from the user's own service: a search there.
        until { runCatching { clickInWindows("From your service") }.isSuccess }
        // The search must carry the panel title's text unchanged.
        until { searched == "Storm Front" }
    }

    @Test
    fun aSeriesRowTitleOpensItsStreamsAsASeries() {
        var route: String? = null
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // onOpenHub captures the route string a series title opens.
        activity.setContent { PanelHomeDashboard({}, {}, {}, {}, 0.dp, onEntryHook = null, onOpenHub = { route = it }) }
        until { "Harbour Lights" in texts(activity) }
        click(activity, "Harbour Lights")
        until { runCatching { clickInWindows("Streams and links") }.isSuccess }
        // For series id 12 the route has type=series, from_home=1, the title form-encoded with +
        // for the space, and tmdb set to the HomeTitle id.
        assertEquals("streams/?type=series&from_home=1&q=Harbour+Lights&tmdb=12", route)
    }

    @Test
    fun aResumeWithinAMinuteOfTheLastRefreshKeepsTheRowsWithoutRefetching() {
        // Keeps the controller rather than only the activity so the lifecycle can be paused and
        // resumed.
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        activity.setContent { PanelHomeDashboard({}, {}, {}, {}, 0.dp, onEntryHook = null) }
        until { "Storm Front" in texts(activity) }
        // With the panel gone, a refetch would fail and say so under the rows.
        panel.stop()
        // Pause then resume right after the first load, inside a minute of it.
        controller.pause().resume()
        val unavailable = app.getString(tv.own.owntv.R.string.panel_home_extras_are_unavailable_refresh_to_try_again)
        // until(100) must fail: its AssertionError proves the unavailable text never showed in 100
        // rounds, so no refetch ran.
        assertThrows(AssertionError::class.java) { until(100) { unavailable in texts(activity) } }
    }

    @Test
    fun twoPanelTitlesWithTheSameIdBothShow() {
        // A separate server whose two titles share id 11; both names must render for the test to
        // pass.
        val twins = PanelApiServer(0, emptyList(), listOf(
            PanelApiServer.HomeTitle("Storm Front", 11, null, null),
            PanelApiServer.HomeTitle("Storm Front II", 11, null, null),
        )).start()
        try {
            // Repointed before the dashboard is composed, so that composition runs with the twins
            // server's URL.
            koin.setProperty("panelBaseUrl", twins.baseUrl)
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            activity.setContent { PanelHomeDashboard({}, {}, {}, {}, 0.dp, onEntryHook = null) }
            until { "Storm Front II" in texts(activity) }
        } finally {
            // Stops the extra server even when until throws; the shared panel server stops in
            // close.
            twins.stop()
        }
    }

    private companion object {
        /**
         * A getter, so the string is read from the application on each use rather than once at
         * class load.
         */
        val EXPLORE: String get() = RuntimeEnvironment.getApplication().getString(tv.own.owntv.R.string.panel_explore_title)
    }
}
