package tv.own.owntv.core.metadata

import androidx.room.Room
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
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
import standin.metadata.MetadataServer
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.databaseModule
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.di.coreModule
import tv.own.owntv.core.network.networkModule
import tv.own.owntv.core.settings.SettingsRepository

@RunWith(RobolectricTestRunner::class)
class MetadataTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The expected image URLs below append t/p/ directly to baseUrl, so it ends with a slash.
     */
    private val server = MetadataServer(0, "standin-key").start()
    private val db = Room.inMemoryDatabaseBuilder(app, OwnTVDatabase::class.java).allowMainThreadQueries().build()
    private val koin = startKoin {
        androidContext(app)
        modules(coreModule, databaseModule, networkModule, metadataModule, module { single { db } })
    }.koin
    private val metadata = koin.get<MetadataRepository>()

    init {
        runBlocking {
            koin.get<SettingsRepository>().setMetadataServerUrl(server.baseUrl)
            koin.get<SettingsRepository>().setTmdbApiKey("standin-key")
            koin.get<SettingsRepository>().setMetadataMode(MetadataMode.PROVIDER_FIRST)
        }
    }

    @After
    fun close() { stopKoin(); db.close(); server.stop() }

    private fun movie(id: Long, name: String, year: Int?) = MovieEntity(id = id, sourceId = 1, name = name, year = year, streamUrl = "s")

    @Test
    fun movieDetailsComeFromTheServiceAndAreCached() = runBlocking {
        val movie = movie(1, "Fast Road", 2021)
        // observeMovie may emit null until details are fetched, so the test waits for the first
        // non-null value and gives up after 10 s.
        val meta = withTimeout(10_000) { metadata.observeMovie(movie).filterNotNull().first() }
        assertEquals("A courier races a storm across the salt flats.", meta.overview)
        assertEquals(2021, meta.year)
        assertEquals(7.3, meta.rating!!, 0.01)
        assertEquals("[\"Action\",\"Thriller\"]", meta.genresJson)
        assertEquals(listOf("Mara Lind", "Tom Ekwall"), MetadataCast.parse(meta.castJson).map { it.name })
        // Posters are keyed by movie id, with the w500 size placed before the stored path.
        // Backdrops use w780.
        assertEquals(mapOf(1L to "${server.baseUrl}t/p/w500/poster_501.png"), metadata.cachedMoviePosters(listOf(movie)))
        assertEquals("${server.baseUrl}t/p/w780/backdrop_501.png", MetadataImages.backdrop(meta.backdropPath))
    }

    @Test
    fun aTitleIsReMatchedByNameAndYearAndTheMatchCleared() = runBlocking {
        val movie = movie(2, "Night Chase", 2019)
        // refetchMovie matches by the movie's own name and year, which finds the film whose
        // overview starts with A detective.
        metadata.refetchMovie(movie)
        val overview = suspend { metadata.observeMovie(movie).filterNotNull().first().overview }
        assertTrue(overview()!!.startsWith("A detective"))
        // A chosen lower-case name with the year 1987 re-matches to another entry. Clearing the
        // choice returns to the original match, and each read observes the movie again.
        metadata.setMovieName(movie, "night chase", 1987)
        assertTrue(overview()!!.startsWith("A cab driver"))
        metadata.clearMovieName(movie)
        assertTrue(overview()!!.startsWith("A detective"))
    }

    @Test
    fun aSeasonGetsItsEpisodeStillsAndAirDates() = runBlocking {
        val series = SeriesEntity(id = 7, sourceId = 1, name = "River Town", year = 2018)
        val episodes = listOf(
            EpisodeEntity(id = 71, seriesId = 7, seasonNumber = 1, episodeNumber = 2, streamUrl = "e"),
            EpisodeEntity(id = 72, seriesId = 7, seasonNumber = 2, episodeNumber = 1, streamUrl = "e"),
        )
        // Before resolving, nothing is cached. Afterwards the same map, keyed by episode id, comes
        // from the cache.
        assertTrue(metadata.cachedSeasonEpisodes(series, episodes).isEmpty())
        val resolved = metadata.resolveSeasonEpisodes(series, episodes)
        // An episode's still is kept as its backdropPath and its air year as year, 2019 for season
        // 2 although the series is from 2018.
        assertEquals("/still_601_1_2.png", resolved[71]?.backdropPath)
        assertEquals(2019, resolved[72]?.year)
        assertEquals(resolved, metadata.cachedSeasonEpisodes(series, episodes))
        assertTrue(metadata.cachedSeriesPosters(listOf(series)).containsKey(7))
    }

    @Test
    fun withoutTheKeyOrWithMetadataOffNothingIsCached() = runBlocking {
        koin.get<SettingsRepository>().setTmdbApiKey("wrong")
        val movie = movie(3, "Funny Farm", 2020)
        // With the wrong key the fetch may throw, and runCatching lets the test go on, since
        // nothing must be cached either way.
        runCatching { metadata.refetchMovie(movie) }
        koin.get<SettingsRepository>().setTmdbApiKey("standin-key")
        koin.get<SettingsRepository>().setMetadataMode(MetadataMode.OFF)
        // With metadata off, even the right key caches nothing for the movie.
        metadata.refetchMovie(movie)
        assertTrue(metadata.cachedMoviePosters(listOf(movie)).isEmpty())
    }

    @Test
    fun withAPanelTheServiceIsAskedThroughItsMetadataRoute() {
        val client = okhttp3.OkHttpClient.Builder()
            .addInterceptor(tv.own.owntv.di.PanelMetadataRoute({ server.baseUrl }, { "standin-key" })).build()
        val request = okhttp3.Request.Builder().url("https://metadata.example/3/movie/505?api_key=other&language=en")
            .header("x-owntv-key", "other").build()
        client.newCall(request).execute().use { reply ->
            assertEquals(200, reply.code)
            assertEquals("Cold Harbour", JSONObject(reply.body.string()).getString("title"))
        }
    }

    @Test
    fun theBestMatchWeighsTitleThenYear() {
        fun r(id: Long, title: String, date: String) = JSONObject().put("id", id).put("title", title).put("release_date", date)
        val results = listOf(r(1, "Night Chase II", "2019-01-01"), r(2, "Night Chase", "1987-01-01"), r(3, "Night Chase", "2018-06-01"))
        // An exact title outranks an exact year. Id 1 has 2019 but a longer title, so id 3, the
        // exact title with the nearer year, wins.
        assertEquals(3L, MetadataRepository.bestMatch(results, "Night Chase", 2019))
        // Without a year, matching ignores case, and the earlier of the two exact titles, id 2, is
        // returned. An empty list gives null.
        assertEquals(2L, MetadataRepository.bestMatch(results, "night chase", null))
        assertNull(MetadataRepository.bestMatch(emptyList(), "Night Chase", 2019))
    }
}
