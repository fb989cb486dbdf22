/*
 * Runs SourceImporter end to end under Robolectric. A Koin container is built from the app's
 * modules, with an in-memory Room database and a plain OkHttpClient added after them for those two
 * types, and it supplies the importer. Each test starts an import, waits on the importer's state
 * flow until the state is no longer Running, and then checks the stored rows, the default-source
 * setting and the progress counts. A loopback provider server answers the playlist and portal
 * requests, and one test uses a bare socket that never replies. The container's scope, the
 * database and Koin are torn down after each test, so the next test starts from a fresh container.
 */
package tv.own.owntv.core.setup

import androidx.room.Room
import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.provider.ProviderServer
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.setup.SourceImporter.ImportState
import tv.own.owntv.core.sync.SyncPhase
import tv.own.owntv.core.sync.SyncScopeChoice
import tv.own.owntv.core.util.FriendlySyncFailure
import tv.own.owntv.di.allModules

/** Adding a source from the form's values and importing it, through the classes as the app's Koin modules join them. */
@RunWith(RobolectricTestRunner::class)
class SourceImporterTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * startKoin registers this container globally, so tearDown must call stopKoin before the next
     * test instance starts its own. The extra module is listed after allModules so that its
     * database and client take the place of the app's definitions for those types.
     */
    private val koin: Koin = startKoin {
        androidContext(context)
        modules(
            allModules + module {
                // allowMainThreadQueries lets the DAO calls made directly on the runBlocking
                // thread go through without Room rejecting them as main-thread access.
                single { Room.inMemoryDatabaseBuilder(context, OwnTVDatabase::class.java).allowMainThreadQueries().build() }
                // A plain client: the app's one follows the saved proxy, which other tests may have left set.
                single { OkHttpClient() }
            },
        )
    }.koin
    private val db = koin.get<OwnTVDatabase>()
    /**
     * The importer is resolved from the same container, so it writes into the in-memory database
     * that the assertions read.
     */
    private val importer = koin.get<SourceImporter>()

    /**
     * WorkManager.initialize throws if it has already run in this process, so the guard lets
     * several test instances share one initialization.
     */
    init {
        // Sections chosen Later are queued as background work.
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().build())
    }

    @After
    fun tearDown() {
        // Cancels the work launched in the container's shared scope before the database it may
        // still be using is closed. stopKoin then frees the global context for the next test.
        koin.get<CoroutineScope>().cancel()
        db.close()
        stopKoin()
    }

    /**
     * Relies on the import call having set Running before it returns. Otherwise an Idle or Success
     * left over from an earlier step would satisfy first() at once. The 20 s timeout fails the
     * test instead of letting it hang.
     */
    private suspend fun end(): ImportState = withTimeout(20_000) { importer.state.first { it !is ImportState.Running } }

    @Test
    fun importsAndEditsAnM3uPlaylistInTheActiveProfile(): Unit = runBlocking {
        val server = ProviderServer.start(0, File("stubs/standin/provider/data"))
        try {
            // The profile is created and made active before importing, because the new source is
            // tied to the active profile and observeForProfile reads it back under this id.
            val profileId = db.profileDao().insert(ProfileEntity(name = "Me"))
            koin.get<SettingsRepository>().setActiveProfile(profileId)
            val url = "${server.baseUrl()}/get.php?username=demo&password=secret&type=m3u_plus"

            // The name is a single space and the optional fields are empty. The name counts as
            // blank, and isDefault = true makes the new source the one defaultSourceId reports
            // below.
            importer.importM3u(" ", url, "", "", "", isDefault = true)

            // The cast fails the test if the import ended in Failed. The id it yields is then
            // matched against the stored row and the default-source setting.
            val id = (end() as ImportState.Success).sourceId
            // progress maps each sync phase to a count, and the served playlist gives 5 live
            // entries.
            assertEquals(5, importer.progress.value[SyncPhase.LIVE])
            // single() also asserts that the profile holds exactly one source after the import.
            val source = db.sourceDao().observeForProfile(profileId).first().single()
            assertEquals(id, source.id)
            // A blank name is the playlist's host.
            assertEquals("127.0.0.1", source.name)
            assertEquals(id, koin.get<SettingsRepository>().defaultSourceId.first())

            // Editing keeps the row and re-imports it under the new values.
            importer.reset()
            // Passing editing = source updates that row in place. The result carries the same id,
            // and the profile still holds a single source.
            importer.importM3u("Renamed", url, "", "VLC", "", isDefault = false, editing = source)
            assertEquals(ImportState.Success(id), end())
            val edited = db.sourceDao().observeForProfile(profileId).first().single()
            assertEquals("Renamed" to "VLC", edited.name to edited.userAgent)

            // Wrong credentials: the import fails with the failure's kind, and reset clears it.
            importer.importM3u("Bad", url.replace("secret", "wrong"), "", "", "", isDefault = false)
            // Changing the password inside the URL makes the server refuse the request, and the
            // failure kind surfaces as AUTH.
            assertEquals(FriendlySyncFailure.AUTH, (end() as ImportState.Failed).failure.kind)
            // Its new row is not kept, so trying again adds no second playlist.
            assertEquals(id, db.sourceDao().observeForProfile(profileId).first().single().id)
            importer.reset()
            // After reset, the state value reads Idle synchronously with no waiting.
            assertEquals(ImportState.Idle, importer.state.value)
        } finally {
            server.stop()
        }
    }

    @Test
    fun stalkerPortalIsSavedWithCanonicalMacAndItsChosenSections(): Unit = runBlocking {
        val server = ProviderServer.start(0, File("stubs/standin/provider/data"))
        try {
            val portal = "${server.baseUrl()}/stalker_portal/c/"
            importer.importStalker(
                "Portal", " $portal ", "00-1a-79-00-00-01", "", "", "", "", "", "", false,
                SyncScopeChoice.Now, SyncScopeChoice.Later, SyncScopeChoice.Off,
            )
            val source = importer.source((end() as ImportState.Success).sourceId)!!
            assertEquals(SourceType.STALKER, source.type)
            assertEquals("00:1A:79:00:00:01", source.mac)
            assertEquals(portal, source.url)
            assertEquals(Triple(true, true, false), Triple(source.syncLive, source.syncMovies, source.syncSeries))
        } finally {
            server.stop()
        }
    }

    @Test
    fun cancelledImportStaysIdleWhenItsRequestEnds(): Unit = runBlocking {
        // A server that accepts and never answers keeps the import running.
        val silent = ServerSocket(0).apply { soTimeout = 10_000 }
        try {
            // This time there is no editing argument and isDefault is passed positionally as
            // false.
            importer.importM3u("Slow", "http://127.0.0.1:${silent.localPort}/list.m3u", "", "", "", false)
            assertEquals(ImportState.Running, importer.state.value)
            // accept blocks until the importer's request connects, for at most the 10 s soTimeout,
            // so cancel below runs while the request is still in flight.
            val client = silent.accept()
            // cancel moves the state to Idle at once, without waiting for the pending request to
            // end.
            importer.cancel()
            assertEquals(ImportState.Idle, importer.state.value)
            // Closing the accepted socket ends the request with an error. The 500 ms delay gives
            // that error time to reach the importer, and the state must still read Idle rather
            // than Failed.
            client.close()
            delay(500)
            assertEquals(ImportState.Idle, importer.state.value)
        } finally {
            silent.close()
        }
    }
}
