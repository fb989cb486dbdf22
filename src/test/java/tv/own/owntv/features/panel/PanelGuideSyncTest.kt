package tv.own.owntv.features.panel

import androidx.room.Room
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.provider.ProviderServer
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.di.allModules
import tv.own.owntv.drainStores
import tv.own.owntv.until

/** The panel's guide sync refreshes the guide of the active profile's Xtream sources from the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class PanelGuideSyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ProviderServer.start(0, File("stubs/standin/provider/data"))
    private val db = Room.inMemoryDatabaseBuilder(app, OwnTVDatabase::class.java).build()
    private val koin = startKoin { androidContext(app); modules(allModules + module { single { db } }) }.koin
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After
    fun close() {
        scope.cancel()
        drainStores()
        stopKoin()
        db.close()
        server.stop()
    }

    @Test
    fun aPanelSourcesGuideIsLoadedAndMarkedFresh() {
        runBlocking {
            koin.get<SettingsRepository>().setActiveProfile(1L)
            koin.get<SourceRepository>().addSource(
                SourceEntity(name = "Panel", type = SourceType.XTREAM, url = server.baseUrl(), username = "demo", password = "secret"),
                profileId = 1L,
            )
        }
        val sync = koin.get<PanelGuideSync>()
        sync.start(scope)
        until(1000) { sync.state.value.programmes > 0 && !sync.state.value.running }
        assertEquals(false, sync.state.value.failed)
        val feed = koin.get<EpgSourceStore>().getAll().single()
        assertTrue(feed.url.startsWith(server.baseUrl() + "/xmltv.php"))
        assertTrue(feed.lastSyncAt != null)
        assertNull(feed.lastError)
    }
}
