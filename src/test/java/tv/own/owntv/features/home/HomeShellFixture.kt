/*
 * Base for the Home shell tests. Each test instance starts its own ProviderServer and takes the
 * database from the global Koin context. home() fills a new profile and source from that server,
 * then launches MainActivity. home() must run before anything reads profile or source, which stay
 * -1 until then. tearDown winds down the activity first, then closes the database, stops Koin and
 * stops the servers. The metadata server is lazy, so only tests that read metadata start it, and
 * only those stop it.
 */
package tv.own.owntv.features.home

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.metadata.MetadataServer
import standin.provider.ProviderServer
import tv.own.owntv.MainActivity
import tv.own.owntv.all
import tv.own.owntv.clearDroppedComposeDispatch
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.HomeConfig
import tv.own.owntv.core.model.HomeLiveRowMode
import tv.own.owntv.core.model.HomeRow
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.settings.StartupMode
import tv.own.owntv.drainStores
import tv.own.owntv.root

/**
 * The shell's Home section as the app starts it (the app's own Koin and database), on a catalogue
 * synced from the provider stand-in; the metadata stand-in starts when a test first uses it.
 */
abstract class HomeShellFixture {
    /**
     * Started as the fixture is built, so every test has a running server whose baseUrl home()
     * registers as the source.
     */
    protected val provider = ProviderServer.start(0, File("stubs/standin/provider/data"))
    /**
     * Lazy, so the server starts only when metadata is first read. tearDown checks isInitialized
     * so it never starts the server just to stop it.
     */
    private val metadataStart = lazy { MetadataServer(0, "standin-key").start() }
    protected val metadata by metadataStart
    /**
     * The application's global Koin, so db and the repositories come from the same container the
     * app uses.
     */
    protected val koin = GlobalContext.get()
    protected val db = koin.get<OwnTVDatabase>()
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy. It stays null if
     * home() was never called.
     */
    private var started: ActivityController<MainActivity>? = null
    /**
     * Stays -1 until home() inserts the profile and the source. movie() and the tests read both
     * afterwards.
     */
    protected var profile = -1L
    protected var source = -1L

    @Before
    fun clearComposeDispatch() = clearDroppedComposeDispatch()

    @After
    fun tearDown() {
        drainStores()
        // The activity goes down before the database closes, and idling the looper lets the
        // destroy work finish first.
        started?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        db.close()
        // Stopping Koin lets the next test's application start a fresh container.
        stopKoin()
        provider.stop()
        if (metadataStart.isInitialized()) metadata.stop()
    }

    /** A profile with the provider's catalogue, Home showing only [rows], [prepare] run; then the app starts. */
    protected fun home(vararg rows: HomeRow, prepare: suspend () -> Unit = {}): ComponentActivity {
        runBlocking {
            profile = db.profileDao().insert(ProfileEntity(name = "P"))
            val repository = koin.get<SourceRepository>()
            source = repository.addSource(SourceEntity(name = "X", type = SourceType.XTREAM, url = provider.baseUrl(), username = "demo", password = "secret"), profile)
            repository.sync(source)
            val settings = koin.get<SettingsRepository>()
            settings.setActiveProfile(profile)
            settings.setStartupMode(profile, StartupMode.HOME)
            // The preview is off by default. prepare runs later, so a test can turn it back on.
            settings.setHeroPreviewEnabled(false)
            // Only rows are shown, in the given order, and every other HomeRow is hidden. For
            // example, home(HERO) hides every row except HERO.
            settings.updateHomeConfig(profile) { HomeConfig(order = rows.toList(), hidden = HomeRow.entries.toSet() - rows.toSet(), favoriteLiveMode = HomeLiveRowMode.ON_NOW) }
            // Resets each section's customisations, so nothing hidden earlier filters the rows.
            for (type in listOf(MediaType.LIVE, MediaType.MOVIE, MediaType.SERIES)) koin.get<CustomizationStore>().edit(profile, type) { SectionCustomizations() }
            // Runs after all the defaults above, so its writes override them.
            prepare()
        }
        // setup() takes the activity through create, start and resume, so the returned screen is
        // live.
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { started = it }.get()
    }

    /**
     * single() throws unless exactly one movie in the source matches name.
     */
    protected fun movie(name: String) = runBlocking { db.movieDao().searchList(name, listOf(source), 5).single() }

    /** Focuses the last focusable card on [activity]'s screen that shows [title]. */
    protected fun focusCard(activity: ComponentActivity, title: String) = all(root(activity)).last { n ->
        SemanticsActions.RequestFocus in n.config && all(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == title } }
    }.config[SemanticsActions.RequestFocus].action!!.invoke()
}
