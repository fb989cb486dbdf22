package tv.own.owntv.core.live

import androidx.room.Room
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import tv.own.owntv.core.backup.backupModule
import tv.own.owntv.core.customize.customizeModule
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.di.coreModule
import tv.own.owntv.core.database.databaseModule
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.network.networkModule
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sync.syncModule

/** The live streams' bookkeeping as Koin joins it, on an in-memory database and the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveCoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val koin: Koin = startKoin {
        androidContext(context)
        // The in-memory database module comes after databaseModule, so it is the instance
        // injected, and db below is that same one.
        modules(
            coreModule,
            databaseModule,
            module { single { Room.inMemoryDatabaseBuilder(context, OwnTVDatabase::class.java).allowMainThreadQueries().build() } },
            networkModule,
            syncModule,
            backupModule,
            customizeModule,
            liveCoreModule,
        )
    }.koin
    private val db = koin.get<OwnTVDatabase>()

    @After
    fun tearDown() {
        db.close()
        stopKoin()
    }

    @Test
    fun measuresTheAccountsConnectionLimitAndStoresIt(): Unit = runBlocking {
        val server = ProviderServer.start(0, File("stubs/standin/provider/data"))
        try {
            // The settings store outlives a test in this JVM: no proxy or DNS left from another one.
            koin.get<SettingsRepository>().saveProxy(false, "", 0, "", "")
            koin.get<SettingsRepository>().saveDns(false, "", 0, "")
            val repository = koin.get<SourceRepository>()
            val id = repository.addSource(SourceEntity(name = "X", type = SourceType.XTREAM, url = server.baseUrl(), username = "demo", password = "secret"), profileId = 1L)
            repository.sync(id)
            val steps = ArrayList<ProbeProgress>()

            // The callback collects one step for each stream count tried.
            val limit = koin.get<ConnectionLimits>().measureAndStore(db.sourceDao().getById(id)!!, true) { steps += it }

            // The stand-in allows two streams: the third is refused.
            assertEquals(2, limit.streams)
            assertTrue(limit.isKnown && !limit.atLeast)
            // The probe tried 1, 2 and 3 streams and was refused at the third. It reports the last
            // count that worked, with isKnown set and atLeast clear.
            assertEquals(listOf(1, 2, 3), steps.map { it.streams })
            // The measured count is also written to the source row as maxConnections.
            assertEquals(2, db.sourceDao().getById(id)!!.maxConnections)
        } finally {
            server.stop()
        }
    }

    @Test
    fun refusesAStreamOnceTheAccountsConnectionsAreInUse() {
        val registry = koin.get<OpenStreamRegistry>()
        val source = SourceEntity(id = 7, name = "X", type = SourceType.XTREAM, url = "http://localhost", maxConnections = 2)
        // acquire returns null when a stream is granted and a refusal when the account is full.
        // With maxConnections 2, one recording and one viewer use both slots.
        assertNull(registry.acquire(source, recording = true))
        assertNull(registry.acquire(source))
        val refusal = registry.acquire(source)!!
        // The refusal's text states the limit and that recordings hold some of it.
        assertEquals("All 2 connections of the account are in use, some by recordings", displayText(refusal, context.resources))
        // Releasing the recording by source id frees one slot, so the next request is granted.
        registry.release(7, recording = true)
        assertNull(registry.acquire(source))
    }

    @Test
    fun aSourceStaysWatchedUntilItsLastSessionCloses() {
        val session = koin.get<WatchSession>()
        session.open(3)
        // Opens are counted per source: after two opens, one close leaves source 3 watched, and
        // the second close empties the set.
        session.open(3)
        session.close(3)
        assertEquals(setOf(3L), session.watching.value)
        session.close(3)
        assertEquals(emptySet<Long>(), session.watching.value)
    }

    @Test
    fun readsCountryAndTagsOutOfAChannelName() {
        // A bracketed prefix gives the country and a parenthesised suffix gives a tag, and both
        // are stripped from the name. A prefix ending in a colon also counts as a country.
        assertEquals(ProviderTags.Parsed("AN+ HD", "ES", listOf("FHD")), ProviderTags.parse("[ES] AN+ HD (FHD)"))
        assertEquals(ProviderTags.Parsed("Sky Sport", "DE", emptyList()), ProviderTags.parse("DE: Sky Sport"))
        assertEquals(ProviderTags.Parsed("Goal TV", null, emptyList()), ProviderTags.parse("Goal TV"))
    }
}
