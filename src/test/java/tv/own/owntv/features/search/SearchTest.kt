/*
 * Runs the global search end to end. A local ProviderServer serves playlist and guide files from
 * disk, and an M3U source is added and synced into an in-memory database. Its XMLTV guide is
 * loaded before SearchViewModel is taken from Koin. Queries go in through setQuery and results
 * arrive on a state flow, so each check waits until the flow reports the query just set. The test
 * then hides a channel through CustomizationStore, checks that it drops out of channel and
 * programme results, and stores and clears a remembered search.
 */
package tv.own.owntv.features.search

import tv.own.owntv.drainStores
import tv.own.owntv.until
import androidx.room.Room
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
import tv.own.owntv.core.backup.backupModule
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.customizeModule
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.databaseModule
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.di.coreModule
import tv.own.owntv.core.metadata.metadataModule
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.network.networkModule
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sync.syncModule

/** The global search through SearchViewModel as Koin builds it, on a catalogue and guide synced from the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The data directory is a relative path, so it resolves against the working directory the
     * tests run in.
     */
    private val server = ProviderServer.start(0, File("stubs/standin/provider/data"))
    private val db = Room.inMemoryDatabaseBuilder(app, OwnTVDatabase::class.java).allowMainThreadQueries().build()
    private val koin = startKoin {
        androidContext(app)
        modules(coreModule, databaseModule, networkModule, syncModule, backupModule, customizeModule, metadataModule, searchModule, module { single { db } })
    }.koin

    @After
    fun close() { drainStores(); stopKoin(); db.close(); server.stop() }

    @Test
    fun findsChannelsProgrammesMoviesAndSeriesLeavingHiddenOnesOutAndKeepsRecentSearches() {
        val sourceId = runBlocking {
            val repository = koin.get<SourceRepository>()
            val url = "${server.baseUrl()}/get.php?username=demo&password=secret&type=m3u_plus"
            val id = repository.addSource(SourceEntity(name = "Demo", type = SourceType.M3U, url = url), profileId = 1L)
            repository.sync(id)
            // The progress callback passed last ignores its reports.
            koin.get<EpgRepository>().refreshUrl(id, "${server.baseUrl()}/xmltv.php?username=demo&password=secret", null) { _, _ -> }
            // The source was added under profile 1; making profile 1 active lets search see it.
            koin.get<SettingsRepository>().setActiveProfile(1L)
            id
        }
        val vm = koin.get<SearchViewModel>()

        vm.setQuery("news")
        // Waiting on the echoed query keeps the test from reading results left over from an
        // earlier query.
        until { vm.results.value.query == "news" }
        val found = vm.results.value
        assertEquals(listOf("Alpha News", "Beta News HD"), found.channels.map { it.channel.name })
        // Programmes on now and later, each with the channel that shows it.
        assertTrue(found.programmes.isNotEmpty())
        // Each programme must not have ended yet and must be paired with its own channel; the
        // guide data names programmes after their channels.
        assertTrue(found.programmes.all { it.programme.stopMs > System.currentTimeMillis() && it.programme.title.startsWith(it.channel.name) })

        // Each word matches the start of a word in the name.
        vm.setQuery("be ne")
        until { vm.results.value.query == "be ne" }
        assertEquals(listOf("Beta News HD"), vm.results.value.channels.map { it.channel.name })

        val beta = found.channels.last().channel
        // Hidden for profile 1 in the LIVE section under its CustomizeKeys.channel key, which
        // later queries must honour.
        runBlocking { koin.get<CustomizationStore>().setItemHidden(1L, MediaType.LIVE, CustomizeKeys.channel(beta), true) }
        vm.setQuery("fast")
        until { vm.results.value.query == "fast" }
        // Movie results are compared by canonical title.
        assertEquals(listOf("Fast Road"), vm.results.value.movies.map { it.canonicalTitle })
        vm.setQuery("news")
        until { vm.results.value.query == "news" }
        assertEquals(listOf("Alpha News"), vm.results.value.channels.map { it.channel.name })
        assertTrue(vm.results.value.programmes.none { it.channel.id == beta.id })
        // Only Alpha News remains, and it belongs to the synced source.
        assertEquals(sourceId, vm.results.value.channels.single().channel.sourceId)

        vm.setQuery("river")
        until { vm.results.value.query == "river" }
        assertEquals(listOf("River Town"), vm.results.value.series.map { it.canonicalTitle })
        // Stores the current query, "river", in the recent searches.
        vm.rememberQuery()
        until { vm.recentSearches.value == listOf("river") }
        vm.clearRecentSearches()
        until { vm.recentSearches.value.isEmpty() }
    }
}
