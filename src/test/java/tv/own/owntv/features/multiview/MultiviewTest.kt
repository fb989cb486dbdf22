package tv.own.owntv.features.multiview

import tv.own.owntv.AppFixture
import tv.own.owntv.until
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.live.OpenStreamRegistry
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.player.LiveEnginePool

/** The multiview wall on the live channels of the provider stand-in, each tile on its own ExoPlayer engine. */
@RunWith(RobolectricTestRunner::class)
class MultiviewTest : AppFixture() {
    private lateinit var vm: LiveViewModel
    private lateinit var state: MultiviewState

    @After
    fun close() {
        state.releaseAll()
        vm.viewModelScope.cancel()
    }

    @Test
    fun tilesShareTheSoundAndTheAccountsConnectionsAndAStuckTileIsRefusedByTheDevice() {
        val channels = runBlocking {
            val repository = koin.get<SourceRepository>()
            val id = repository.addSource(
                SourceEntity(name = "X", type = SourceType.XTREAM, url = server.baseUrl(), username = "demo", password = "secret", maxConnections = 2),
                profileId = 1L,
            )
            repository.sync(id)
            koin.get<SettingsRepository>().setActiveProfile(1L)
            koin.get<CustomizationStore>().edit(1L, MediaType.LIVE) { SectionCustomizations() }
            db.channelDao().snapshotAll(listOf(id), 10)
        }
        vm = koin.get()
        val pool = koin.get<LiveEnginePool>()
        state = MultiviewState(pool, koin.get<OpenStreamRegistry>(), vm, tileCount = 2)

        state.fill(0, channels[0])
        state.fill(1, channels[1])
        until(1000) { pool.engineFor(0).currentUrl != null && pool.engineFor(1).currentUrl != null }
        // The first filled tile has the sound; the other plays muted.
        assertEquals(0, state.audible)
        assertFalse(pool.engineFor(0).muted)
        assertTrue(pool.engineFor(1).muted)
        state.giveSoundTo(1)
        assertTrue(pool.engineFor(0).muted)
        assertFalse(pool.engineFor(1).muted)
        // A sound-only tile keeps its sound beside the audible one.
        state.setSoundOnly(0, true)
        assertFalse(pool.engineFor(0).muted)

        // The account allows two streams: a third tile shows the refusal.
        state.addTile()
        state.fill(2, channels[2])
        until(1000) { state.tiles[2].refusal != null }
        assertEquals(OpenStreamRegistry.Refusal(2, byRecording = false), state.tiles[2].refusal)

        // The stand-in's streams carry no picture, so no tile starts: after 12 s each is refused by the device.
        until(1000) { state.tiles[0].deviceLimit && state.tiles[1].deviceLimit }
        assertEquals(-1, state.audible)
    }
}
