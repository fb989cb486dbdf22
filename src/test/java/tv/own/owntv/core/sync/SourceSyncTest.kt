package tv.own.owntv.core.sync

import androidx.room.Room
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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
import tv.own.owntv.core.backup.backupModule
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.databaseModule
import tv.own.owntv.core.database.entity.CatalogBackfillEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.stalker.StreamUrlResolver

/** Sources and their sync, through the classes as Koin joins them, on an in-memory database. */
@RunWith(RobolectricTestRunner::class)
class SourceSyncTest {
    private val context = RuntimeEnvironment.getApplication()
    private val koin: Koin = startKoin {
        androidContext(context)
        modules(
            databaseModule,
            module {
                single { Room.inMemoryDatabaseBuilder(context, OwnTVDatabase::class.java).allowMainThreadQueries().build() }
                single { OkHttpClient() }
            },
            syncModule,
            backupModule,
        )
    }.koin
    private val db = koin.get<OwnTVDatabase>()
    private val repository = koin.get<SourceRepository>()

    @After
    fun tearDown() {
        db.close()
        stopKoin()
    }

    @Test
    fun addsM3uPlaylistByUrlAndSyncsChannelsMoviesAndSeriesEpisodes(): Unit = runBlocking {
        val server = ProviderServer.start(0, File("stubs/standin/provider/data"))
        try {
            val url = "${server.baseUrl()}/get.php?username=demo&password=secret&type=m3u_plus"
            val id = repository.addSource(SourceEntity(name = "Demo", type = SourceType.M3U, url = url), profileId = 1L)

            assertEquals(SyncResult.Success(5, 3, 2), repository.sync(id))

            val channels = db.channelDao().snapshotAll(listOf(id), 100)
            assertEquals(listOf("Alpha News", "Beta News HD", "City Live", "Goal TV", "Track Side"), channels.map { it.name })
            assertTrue(channels.first().catchup && channels.first().catchupDays == 3)
            assertEquals("alpha.news", channels.first().epgChannelId)
            assertEquals(SyncCounts(5, 3, 2), koin.get<ImportFinalizer>().contentCounts(id))
            val film = db.movieDao().searchList("Fast", listOf(id), 5).single()
            assertEquals("Fast Road" to 2021, film.canonicalTitle to film.parsedYear)
            val river = db.seriesDao().searchList("River", listOf(id), 5).single()
            val episodes = db.seriesDao().episodesBySeries(river.id).first()
            assertEquals(listOf(Triple(1, 1, "Pilot"), Triple(1, 2, "The Bridge"), Triple(2, 1, "Floods")), episodes.map { Triple(it.seasonNumber, it.episodeNumber, it.title) })
            val source = repository.observeSources(1L).first().single()
            assertEquals("${server.baseUrl()}/xmltv.php?username=demo&password=secret", source.epgUrl)
            assertTrue(source.lastSyncAt != null)
        } finally {
            server.stop()
        }
    }

    @Test
    fun addsXtreamAccountAndSyncsTheChosenSections(): Unit = runBlocking {
        val server = ProviderServer.start(0, File("stubs/standin/provider/data"))
        try {
            val source = SourceEntity(name = "X", type = SourceType.XTREAM, url = server.baseUrl(), username = "demo", password = "secret")
            val id = repository.addSource(source, profileId = 1L)

            // Movies and series chosen "Later": the first sync runs live only.
            assertEquals(SyncResult.Success(5, 0, 0), repository.sync(id, types = SyncContentTypes(live = true, movies = false, series = false)))
            assertEquals(SyncResult.Success(5, 3, 2), repository.sync(id))

            val channels = db.channelDao().snapshotAll(listOf(id), 100)
            assertEquals(5, channels.map { it.remoteId }.distinct().size)
            val news = db.categoryDao().forSourceOnce(id).single { it.name == "News" }
            assertEquals(listOf("Alpha News", "Beta News HD", "City Live"), channels.filter { it.categoryId == news.id }.map { it.name })
            // The guide id and catch-up days come with the channel.
            val alpha = channels.single { it.name == "Alpha News" }
            assertEquals("alpha.news" to 3, alpha.epgChannelId to alpha.catchupDays)
            assertEquals("${server.baseUrl()}/movie/demo/secret/202.mkv", db.movieDao().searchList("Night", listOf(id), 5).single().streamUrl)
            assertEquals(SyncCounts(5, 3, 2), koin.get<ImportFinalizer>().contentCounts(id))
            assertTrue(repository.sync(repository.addSource(source.copy(password = "wrong"), 1L)) is SyncResult.Failed)
        } finally {
            server.stop()
        }
    }

    @Test
    fun addsStalkerPortalAndSyncsGenresChannelsAndVodPages(): Unit = runBlocking {
        val server = ProviderServer.start(0, File("stubs/standin/provider/data"))
        try {
            val portal = SourceEntity(
                name = "S", type = SourceType.STALKER, url = server.baseUrl() + "/stalker_portal/c/", mac = "00:1a:79:00:00:01",
                stalkerSerialNumber = "SN1", stalkerDeviceId = "DEV1", stalkerDeviceId2 = "DEV2",
            )
            val id = repository.addSource(portal, profileId = 1L)

            assertEquals(SyncResult.Success(5, 3, 2), repository.sync(id))

            val channels = db.channelDao().snapshotAll(listOf(id), 100)
            assertEquals(setOf("Alpha News", "Beta News HD", "City Live", "Goal TV", "Track Side"), channels.map { it.name }.toSet())
            val sports = db.categoryDao().forSourceOnce(id).single { it.name == "Sports" && it.type == tv.own.owntv.core.model.MediaType.LIVE }
            assertEquals(setOf("Goal TV", "Track Side"), channels.filter { it.categoryId == sports.id }.map { it.name }.toSet())
            assertEquals(3, db.movieDao().countForSourceOnce(id))
            // A channel's portal command becomes a playable link on the session.
            val link = koin.get<StreamUrlResolver>().resolve(repository.observeSources(1L).first().single(), channels.first { it.name == "Goal TV" }.streamUrl)
            assertTrue(link, link.startsWith("${server.baseUrl()}/live/demo/secret/104.m3u8"))
            // A second sync of an unchanged portal keeps every row; movie categories whose stored
            // count equals the portal's total are not fetched again.
            assertEquals(SyncResult.Success(5, 0, 2), repository.sync(id))
            assertEquals(SyncCounts(5, 3, 2), koin.get<ImportFinalizer>().contentCounts(id))
            assertTrue(repository.sync(repository.addSource(portal.copy(mac = "00:1a:79:00:00:09"), 1L)) is SyncResult.Failed)
        } finally {
            server.stop()
        }
    }

    @Test
    fun aPortalsPagePlanLeftForLaterIsDrainedWithItsSortKeys(): Unit = runBlocking {
        val server = ProviderServer.start(0, File("stubs/standin/provider/data"))
        try {
            val portal = SourceEntity(name = "S", type = SourceType.STALKER, url = server.baseUrl() + "/stalker_portal/c/", mac = "00:1a:79:00:00:01")
            val id = repository.addSource(portal, profileId = 1L)
            repository.sync(id)
            // As a first import of a large portal leaves it: one category's pages planned, not written.
            val films = db.categoryDao().forSourceOnce(id).single { it.remoteId == "10" && it.type == MediaType.MOVIE }
            db.movieDao().deleteForCategory(films.id)
            val plan = CatalogBackfillEntity(id, MediaType.MOVIE, "10", films.id, 2, 2, 1, 1, 100, false)
            db.catalogBackfillDao().upsertAll(listOf(plan))

            assertEquals(2, koin.get<SyncManager>().drainBackfill(id))

            assertEquals(3, db.movieDao().countForSourceOnce(id))
            val keys = db.query("SELECT sortOrder FROM movies WHERE categoryId = ? ORDER BY sortOrder", arrayOf(films.id))
                .use { c -> generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList() }
            assertEquals(listOf(100, 101), keys)
            assertTrue(db.catalogBackfillDao().pending(id).isEmpty())
        } finally {
            server.stop()
        }
    }

    @Test
    fun resyncWritesOnlyChangedRowsPrunesRemovedOnesAndKeepsIds(): Unit = runBlocking {
        val file = File.createTempFile("list", ".m3u")
        fun write(vararg entries: String) = file.writeText("#EXTM3U\n" + entries.joinToString("") { "$it\n" })
        write(
            "#EXTINF:-1 group-title=\"News\",One\nhttp://h/1", "#EXTINF:-1 group-title=\"News\",Two\nhttp://h/2",
            "#EXTINF:-1 group-title=\"Old\",Gone\nhttp://h/3",
            "#EXTINF:-1 tvg-type=\"series\" group-title=\"Shows\",Show S01E01\nhttp://h/e1",
        )
        val id = repository.addSource(SourceEntity(name = "File", type = SourceType.M3U, url = file.path), profileId = 1L)
        repository.sync(id)
        val before = db.channelDao().snapshotAll(listOf(id), 10).associateBy { it.name }

        write("#EXTINF:-1 group-title=\"News\",One\nhttp://h/1", "#EXTINF:-1 group-title=\"News\",Two\nhttp://h/2b")
        db.channelDao().setSortOrder(before.getValue("One").id, 99)
        repository.sync(id)

        val after = db.channelDao().snapshotAll(listOf(id), 10).associateBy { it.name }
        assertEquals(setOf("One", "Two"), after.keys)
        // Unchanged row: not rewritten (the local edit stands); changed row: same id, new URL.
        assertEquals(99, after.getValue("One").sortOrder)
        assertEquals(before.getValue("Two").id, after.getValue("Two").id)
        assertEquals("http://h/2b", after.getValue("Two").streamUrl)
        assertEquals(0, db.seriesDao().countForSourceOnce(id))
        assertEquals(listOf("News"), db.categoryDao().forSourceOnce(id).map { it.name })
        file.delete()
    }

    @Test
    fun splitsEpisodeNamesIntoShowSeasonAndEpisode() {
        assertEquals(M3uSyncer.ParsedEpisode("River Town", 2, 11, "Floods"), M3uSyncer.parseM3uEpisode("River Town S02E11 Floods"))
        assertEquals(M3uSyncer.ParsedEpisode("Show", 3, 4, null), M3uSyncer.parseM3uEpisode("Show - 3x04"))
        assertEquals(M3uSyncer.ParsedEpisode("No Numbers", 1, 0, null), M3uSyncer.parseM3uEpisode("No Numbers"))
    }
}
