/*
 * Runs SetupViewModel's imports end to end against a ProviderServer that serves files from the
 * stubs folder and a PanelApiServer whose single entry points at that provider. Koin is started
 * with the app's modules, an in-memory Room database and a plain OkHttpClient. Fields are built in
 * declaration order, so both servers exist before Koin receives the panel URL as a property. Each
 * test starts an import on the view model and waits for its state to leave Running. It then checks
 * the stored source, its channels, the scheduler's refresh choice or the WorkManager jobs.
 * Teardown cancels the coroutine scopes before it stops Koin and closes the database and servers.
 */
package tv.own.owntv.features.setup

import androidx.lifecycle.viewModelScope
import androidx.room.Room
import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.panel.PanelApiServer
import standin.provider.ProviderServer
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.PlaylistAutoRefresh
import tv.own.owntv.core.settings.PlaylistRefresh
import tv.own.owntv.core.setup.SourceImporter.ImportState
import tv.own.owntv.core.sync.work.CatalogSyncScheduler
import tv.own.owntv.di.allModules
import tv.own.owntv.drainStores
import tv.own.owntv.until

/** The add-source form's and panel login's jobs through SetupViewModel as Koin builds it, against the provider and panel stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SetupViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val provider = ProviderServer.start(0, File("stubs/standin/provider/data"))
    /**
     * The panel lists exactly one entry, and it carries the provider's own base URL and the user
     * agent PanelUA, so a login through the panel lands on the provider above.
     */
    private val panel = PanelApiServer(0, listOf(PanelApiServer.Entry("Stand-in", provider.baseUrl(), "PanelUA"))).start()
    private val db = Room.inMemoryDatabaseBuilder(app, OwnTVDatabase::class.java).allowMainThreadQueries().build()
    private val koin = startKoin {
        androidContext(app)
        // The panel server's URL reaches Koin under the property key panelBaseUrl, which the panel
        // lookup in the first test is expected to read.
        properties(mapOf("panelBaseUrl" to panel.baseUrl))
        // The two extra modules come after allModules and supply this test's in-memory database
        // and a default OkHttpClient to everything Koin builds here.
        modules(allModules + module { single { db } } + module { single { OkHttpClient() } })
    }.koin
    /**
     * The view model and the scheduler come from the same Koin instance, so they share the
     * database that the assertions read.
     */
    private val vm = koin.get<SetupViewModel>()
    private val scheduler = koin.get<CatalogSyncScheduler>()

    init {
        // WorkManager.initialize throws if WorkManager is already set up in the process, so it is
        // called only when it is not yet initialized.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
    }

    @After
    fun close() {
        // Both scopes are cancelled first so that no import or sync job is still writing when the
        // stores are drained and the database closes. stopKoin has to run before a later test
        // calls startKoin again.
        vm.viewModelScope.cancel()
        koin.get<CoroutineScope>().cancel()
        drainStores()
        stopKoin()
        db.close()
        panel.stop()
        provider.stop()
    }

    private fun imported(): Long {
        // This waits until the state is no longer Running. Any end state other than Success makes
        // the cast below throw, and that fails the test.
        until { vm.state.value !is ImportState.Running }
        return (vm.state.value as ImportState.Success).sourceId
    }

    @Test
    fun panelLoginImportsTheAccountOnTheServerPickedFromThePanelList() {
        // single() also asserts that the panel returned exactly the one entry given to
        // PanelApiServer above.
        val server = runBlocking { loadPanelServers() }.single()
        assertEquals(provider.baseUrl() to "PanelUA", server.url to server.userAgent)

        vm.startPanelXtream(server.name, server.url, "demo", "secret", server.userAgent)

        val source = runBlocking { db.sourceDao().getById(imported()) }!!
        assertEquals(SourceType.XTREAM to "PanelUA", source.type to source.userAgent)
        // A snapshot of at most ten channels for the new source is enough here: being non-empty
        // shows that the login's import fetched the catalog.
        assertTrue(runBlocking { db.channelDao().snapshotAll(listOf(source.id), 10) }.isNotEmpty())
    }

    @Test
    fun theFormsRefreshChoiceIsKeptScheduledAndChangedByAnEdit() {
        val url = "${provider.baseUrl()}/get.php?username=demo&password=secret&type=m3u_plus"
        // The form asks for a refresh every six hours. The last argument is true in both calls in
        // this test.
        vm.startM3u("List", url, "", "", "", PlaylistRefresh(PlaylistAutoRefresh.HOURS_6), true)
        val id = imported()
        assertEquals(PlaylistAutoRefresh.HOURS_6, scheduler.refreshOf(id).mode)
        // The periodic job is found under the scheduler's work name for this source followed by
        // -periodic.
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("${CatalogSyncScheduler.workName(id)}-periodic").get()
        // The interval 6 × 3,600,000 = 21,600,000 ms, which is exactly six hours.
        assertEquals(6 * 3_600_000L, periodic.single().periodicityInfo?.repeatIntervalMillis)
        // Synced just now: not due at the next start, but due once six hours have passed.
        val synced = runBlocking { db.sourceDao().getById(id) }!!
        assertFalse(scheduler.dueAtStart(synced))
        // Passing lastSyncAt + 21,600,000 ms as the current time counts as due, so a sync becomes
        // due at exactly six hours and not only after them.
        assertTrue(scheduler.dueAtStart(synced, synced.lastSyncAt!! + 6 * 3_600_000L))

        // Editing keeps the row and takes the new choice: refreshed at each start, no periodic work.
        vm.reset()
        // Setting editing to the synced row makes the next import update that row. That is why
        // imported() returns the same id below.
        vm.editing = synced
        vm.startM3u("List", url, "", "", "", PlaylistRefresh(PlaylistAutoRefresh.STARTUP), true)
        assertEquals(id, imported())
        assertTrue(scheduler.dueAtStart(runBlocking { db.sourceDao().getById(id) }!!))
        val after = WorkManager.getInstance(app).getWorkInfosForUniqueWork("${CatalogSyncScheduler.workName(id)}-periodic").get()
        // Once the choice is STARTUP, every periodic job under that name must be in a finished
        // state. all() is also true if no job is left.
        assertTrue(after.all { it.state.isFinished })
    }
}
