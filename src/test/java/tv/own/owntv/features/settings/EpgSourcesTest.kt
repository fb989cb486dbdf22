package tv.own.owntv.features.settings

import androidx.work.Configuration
import androidx.work.WorkManager
import tv.own.owntv.AppFixture
import tv.own.owntv.core.sync.work.EpgSyncScheduler
import tv.own.owntv.until
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.core.epg.EpgSource
import tv.own.owntv.core.settings.EpgAutoRefresh
import tv.own.owntv.core.settings.EpgRefresh
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sync.work.EpgSyncState

/** The guide feeds screen's jobs through EpgSourcesViewModel as Koin builds it, against the provider stand-in's XMLTV. */
@RunWith(RobolectricTestRunner::class)
class EpgSourcesTest : AppFixture() {
    private val vm = koin.get<EpgSourcesViewModel>()

    init {
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
    }

    @After
    fun close() {
        vm.viewModelScope.cancel()
    }

    private fun sources(): List<EpgSource> = runBlocking { vm.sources().first() }

    private fun programmes(id: Long) = runBlocking { db.epgDao().countForSources(listOf(id)) }

    @Test
    fun addEditResyncAndDeleteAFeedWithItsFailureText() {
        runBlocking { koin.get<SettingsRepository>().setGuideDaysToKeep(3) }
        val guide = "${server.baseUrl()}/xmltv.php?username=demo&password=secret"
        vm.add("Guide", "${server.baseUrl()}/nothing.xml", null, EpgRefresh(EpgAutoRefresh.HOURS_6), useLogos = true)
        until { sources().singleOrNull()?.lastSyncAt != null }
        val failed = sources().single()
        assertTrue(failed.lastError.orEmpty(), failed.lastError.orEmpty().contains("404"))
        assertEquals(mapOf(failed.id to EpgRefresh(EpgAutoRefresh.HOURS_6)), runBlocking { vm.autoRefreshFlow().first() })
        // The guide refreshes in the background every six hours.
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("${EpgSyncScheduler.workName(failed.id)}-periodic").get().single()
        assertEquals(6 * 3_600_000L, periodic.periodicityInfo?.repeatIntervalMillis)
        until { failed.id in vm.useLogos.value }

        // A new URL imports again; the failure text goes with the good import.
        vm.update(failed, "Provider guide", guide, "UA")
        until { sources().single().let { it.lastError == null && it.lastSyncAt != failed.lastSyncAt } }
        assertEquals("Provider guide", sources().single().name)
        // Four channels, an hour each over a day either side of now; without catch-up channels only
        // the last six past hours stay.
        assertEquals(4 * 30, programmes(failed.id))
        assertEquals(EpgSyncState.Idle, runBlocking { vm.observeSync(failed.id).first() })

        // Re-sync drops the stored guide and imports it whole again.
        runBlocking { db.epgDao().clearChannelsForSource(failed.id) }
        val synced = sources().single()
        vm.resync(synced)
        until { sources().single().lastSyncAt != synced.lastSyncAt }
        assertEquals(4, runBlocking { db.epgDao().guideChannelNames(10) }.size)
        assertEquals(4 * 30, programmes(failed.id))

        vm.delete(sources().single())
        until { sources().isEmpty() && runBlocking { vm.deletingIds().first() }.isEmpty() }
        assertEquals(0, programmes(failed.id))
        assertEquals(0, runBlocking { db.epgDao().countGuideChannels(listOf(failed.id)) })
        assertNull(vm.useLogos.value.firstOrNull { it == failed.id })
    }
}
