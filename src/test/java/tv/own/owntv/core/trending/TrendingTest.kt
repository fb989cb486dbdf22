/*
 * Tests the trending row end to end. catalog stores two M3U playlists for one profile, points the
 * metadata settings at a local MetadataServer and indexes both sources with ImportFinalizer.
 * TrendingRepository.refresh then matches the service's trending list against those titles and
 * writes rows to the trending table. The tests cover the merged rows, the refresh worker, the
 * status HomeSettingsViewModel shows, the too-few and failed cases, and yearsAgree.
 */
package tv.own.owntv.core.trending

import tv.own.owntv.drainStores
import androidx.room.Room
import kotlinx.coroutines.runBlocking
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
import android.os.Looper
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.ProfileSourceCrossRef
import tv.own.owntv.core.sync.work.workModule
import tv.own.owntv.features.home.homeModule
import tv.own.owntv.features.settings.HomeSettingsViewModel
import org.robolectric.RuntimeEnvironment
import standin.metadata.MetadataServer
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.databaseModule
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.metadata.MetadataMode
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.di.coreModule
import tv.own.owntv.core.metadata.metadataModule
import tv.own.owntv.core.network.networkModule
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sync.ImportFinalizer
import tv.own.owntv.core.sync.work.TrendingRefreshWorker
import tv.own.owntv.core.sync.work.runWorker
import androidx.work.ListenableWorker

@RunWith(RobolectricTestRunner::class)
class TrendingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MetadataServer(0, "standin-key").start()
    private val db = Room.inMemoryDatabaseBuilder(app, OwnTVDatabase::class.java).allowMainThreadQueries().build()
    private val koin = startKoin {
        androidContext(app)
        // Only the modules the trending path needs, with the test database defined last.
        modules(coreModule, databaseModule, networkModule, metadataModule, trendingModule, workModule, homeModule, module { single { db } })
    }.koin
    private val trending = koin.get<TrendingRepository>()

    @After
    fun close() { drainStores(); stopKoin(); db.close(); server.stop() }

    /** Two playlists as synced and indexed: titles with their quality and year tags, one title in two versions. */
    private fun catalog(vararg movies: String) = runBlocking {
        val settings = koin.get<SettingsRepository>()
        settings.setMetadataServerUrl(server.baseUrl)
        settings.setMetadataMode(MetadataMode.PROVIDER_FIRST)
        // The same key the server was started with. tooFewMatchesOrAFailedServiceKeepTheListBefore
        // later swaps it for a wrong one to make the service fail.
        settings.setTmdbApiKey("standin-key")
        val a = db.sourceDao().insert(SourceEntity(name = "A", type = SourceType.M3U, url = "http://127.0.0.1/a"))
        val b = db.sourceDao().insert(SourceEntity(name = "B", type = SourceType.M3U, url = "http://127.0.0.1/b"))
        // Source A holds the given titles. Source B always adds a 4K Fast Road from 2021 and a
        // River Town series from 2018.
        db.movieDao().insertAll(movies.map { MovieEntity(sourceId = a, name = it, streamUrl = "m") } +
            MovieEntity(sourceId = b, name = "Fast Road 4K", year = 2021, streamUrl = "m"))
        db.seriesDao().insertSeries(listOf(SeriesEntity(sourceId = b, name = "River Town", year = 2018)))
        val profile = db.profileDao().insert(ProfileEntity(name = "P"))
        db.sourceDao().link(ProfileSourceCrossRef(profile, a))
        db.sourceDao().link(ProfileSourceCrossRef(profile, b))
        // The active profile sees both sources through the links above.
        settings.setActiveProfile(profile)
        val finalizer = ImportFinalizer(db, db.channelDao(), db.movieDao(), db.seriesDao())
        // Both sources are indexed, as after a sync, before refresh looks for matches.
        finalizer.indexContent(a)
        finalizer.indexContent(b)
    }

    @Test
    fun theRefreshMergesTheTrendingListWithWhatTheProvidersOffer() = runBlocking {
        catalog("EN - Fast Road (2021) FHD", "Night Chase 1987", "Night Chase (2019)", "Funny Farm", "Old Film")
        // Four titles are shown: Fast Road, River Town, Night Chase and Funny Farm. Old Film is
        // not trending.
        assertEquals(TrendingAvailability.Showing(4), trending.refresh())
        val rows = db.trendingDao().all()
        // Cold Harbour (rank 1) is on no playlist; Night Chase 1987 is another film than the trending one.
        assertEquals(listOf("Fast Road", "Fast Road", "River Town", "Night Chase", "Funny Farm"), rows.map { it.canonicalTitle })
        // The two Fast Road rows keep each version's quality: FHD from A's name, UHD for B's 4K
        // copy.
        assertEquals(listOf("FHD", "UHD"), rows.take(2).map { it.advertisedQuality })
        // Ranks start at 2 because rank 1 is not on any playlist, and both Fast Road rows share
        // rank 2.
        assertEquals(listOf(2, 2, 3, 4, 5), rows.map { it.trendingRank })
        assertEquals("rivert18", rows[2].trailerKey)
        // The Night Chase row points at the 2019 movie, not the 1987 one.
        assertEquals(2019, db.movieDao().getById(rows[3].contentId)?.parsedYear)
    }

    @Test
    fun theWorkerQueuedAfterASyncBuildsTheTrendingRows() {
        catalog("EN - Fast Road (2021) FHD", "Night Chase (2019)", "Funny Farm")
        // Run with no input data.
        assertEquals(ListenableWorker.Result.success(), runWorker(app, TrendingRefreshWorker::class.java))
        assertEquals(setOf("Fast Road", "River Town", "Night Chase", "Funny Farm"), runBlocking { db.trendingDao().all() }.map { it.canonicalTitle }.toSet())
    }

    @Test
    fun theHomeSettingsTellWhereTheTrendingRowStands() {
        catalog("Fast Road", "Night Chase (2019)")
        val vm = koin.get<HomeSettingsViewModel>()
        fun status(): TrendingAvailability {
            // Idles the main looper 50 times with 10 ms pauses, about half a second, so the view
            // model's flows settle before the value is read.
            repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
            return vm.trendingAvailability.value
        }
        // No refresh has written rows yet.
        assertEquals(TrendingAvailability.WaitingForSync, status())
        runBlocking { trending.refresh() }
        // Three titles now: Fast Road from both sources, Night Chase and River Town.
        assertEquals(TrendingAvailability.Showing(3), status())
        runBlocking { koin.get<SettingsRepository>().setMetadataMode(MetadataMode.OFF) }
        // Turning metadata off changes the status without another refresh.
        assertEquals(TrendingAvailability.MetadataDisabled, status())
    }

    @Test
    fun tooFewMatchesOrAFailedServiceKeepTheListBefore() = runBlocking {
        catalog("Old Film")
        // Only B's Fast Road and River Town match here, and the result carries 2; no rows are
        // written.
        assertEquals(TrendingAvailability.BelowThreshold(2), trending.refresh())
        assertTrue(db.trendingDao().all().isEmpty())
        koin.get<SettingsRepository>().setTmdbApiKey("wrong")
        // With the wrong key the service call fails, and the refresh reports Failed.
        assertEquals(TrendingAvailability.Failed, trending.refresh())
    }

    @Test
    fun yearsAgreeWithinOneOrWhenOneIsMissing() {
        // 2020 and 2021 are one apart, a missing year agrees with any year, and 2018 is three off
        // 2021.
        assertTrue(TrendingRepository.yearsAgree(2020, 2021))
        assertTrue(TrendingRepository.yearsAgree(null, 2021))
        assertFalse(TrendingRepository.yearsAgree(2018, 2021))
    }
}
