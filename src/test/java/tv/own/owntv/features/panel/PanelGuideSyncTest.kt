/*
 * Checks that PanelGuideSync, once started on a test-owned IO scope, fetches the guide for an
 * Xtream source registered under the active profile and records one guide feed as freshly synced.
 * The source is stored through SourceRepository before the sync starts, so it is there when the
 * sync looks for sources. The test polls the sync's state flow instead of awaiting a result, then
 * reads the stored feed back from EpgSourceStore.
 */
package tv.own.owntv.features.panel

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
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.AppFixture
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.until

/** The panel's guide sync refreshes the guide of the active profile's Xtream sources from the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class PanelGuideSyncTest : AppFixture(mainThreadQueries = false) {
    /**
     * A SupervisorJob keeps one failed child from cancelling its siblings; the scope is cancelled
     * after each test so the sync's coroutines do not keep running into the next one.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After
    fun close() {
        scope.cancel()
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
        // Both conditions are checked together: a positive programme count alone could still be
        // mid-run, and a finished run alone could have loaded nothing.
        until(1000) { sync.state.value.programmes > 0 && !sync.state.value.running }
        assertEquals(false, sync.state.value.failed)
        // single() also asserts that the sync created exactly one feed for the one source.
        val feed = koin.get<EpgSourceStore>().getAll().single()
        assertTrue(feed.url.startsWith(server.baseUrl() + "/xmltv.php"))
        assertTrue(feed.lastSyncAt != null)
        assertNull(feed.lastError)
    }
}
