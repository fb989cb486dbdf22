/*
 * Tests SeriesRepository episode loading against the fixture ProviderServer's Xtream endpoints and
 * an in-memory database, and also tests the pure planEpisodeMerge. loadEpisodes fetches the series
 * by its remoteId and merges the result into the stored episode rows, reporting an EpisodeLoad.
 * The merge keeps ids of matched rows, restores changed ones and deletes rows the provider no
 * longer lists.
 */
package tv.own.owntv.core.repository

import androidx.room.Room
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.provider.ProviderServer
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.network.HttpClient
import tv.own.owntv.core.parser.XtreamClient

@RunWith(RobolectricTestRunner::class)
class SeriesRepositoryTest {
    /**
     * The server starts when the test instance is built and is stopped in stop, after the database
     * is closed.
     */
    private val server = ProviderServer.start(0, File("stubs/standin/provider/data"))
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), OwnTVDatabase::class.java)
        .allowMainThreadQueries().build()
    private val repo = SeriesRepository(db.seriesDao(), db.sourceDao(), XtreamClient(HttpClient(OkHttpClient())))

    @After
    fun stop() {
        db.close()
        server.stop()
    }

    @Test
    fun openingAnXtreamSeriesFetchesAndMergesItsEpisodes() = runBlocking {
        val sourceId = db.sourceDao().insert(
            SourceEntity(name = "x", type = SourceType.XTREAM, url = server.baseUrl() + "/", username = "demo", password = "secret"),
        )
        db.seriesDao().insertSeries(listOf(SeriesEntity(id = 7, sourceId = sourceId, name = "River Town", remoteId = "301")))
        val series = db.seriesDao().getSeriesById(7)!!

        assertEquals(EpisodeLoad.Ready, repo.loadEpisodes(series))
        // The sort key is season*100 + episode. For example, S1E2 gives 102, which orders episodes
        // within and across seasons.
        val first = db.seriesDao().episodesOnce(7).sortedBy { it.seasonNumber * 100 + it.episodeNumber }
        assertEquals(listOf("Pilot", "The Bridge", "Floods"), first.map { it.title })
        // The stream URL is built from the base URL, the credentials, the episode id 3011 and its
        // container extension.
        assertEquals("${server.baseUrl()}/series/demo/secret/3011.mp4", first[0].streamUrl)

        // A renamed row and a row the provider no longer lists: the next open restores the one
        // (keeping its id) and drops the other.
        db.seriesDao().updateEpisodes(listOf(first[1].copy(title = "old")))
        db.seriesDao().insertEpisodes(listOf(EpisodeEntity(seriesId = 7, seasonNumber = 9, episodeNumber = 9, streamUrl = "x", remoteId = "gone")))
        assertEquals(EpisodeLoad.Ready, repo.loadEpisodes(series))
        // Set equality over whole entities proves the restored row kept its id and title. It also
        // proves the extra row is gone and nothing was duplicated.
        assertEquals(first.toSet(), db.seriesDao().episodesOnce(7).toSet())
    }

    @Test
    fun aRefusedSeriesRequestIsReportedAsAFailure() = runBlocking {
        val sourceId = db.sourceDao().insert(
            SourceEntity(name = "x", type = SourceType.XTREAM, url = server.baseUrl() + "/", username = "demo", password = "wrong"),
        )
        db.seriesDao().insertSeries(listOf(SeriesEntity(id = 7, sourceId = sourceId, name = "River Town", remoteId = "301")))
        // The wrong password makes the provider refuse the request, which comes back as Failed
        // rather than as an exception.
        assertTrue(repo.loadEpisodes(db.seriesDao().getSeriesById(7)!!) is EpisodeLoad.Failed)
    }

    @Test
    fun mergeKeepsMatchedIdsAndInsertsRepeatedRemoteIds() {
        val a = EpisodeEntity(id = 1, seriesId = 1, seasonNumber = 1, episodeNumber = 1, streamUrl = "a", remoteId = "r1")
        val b = EpisodeEntity(id = 2, seriesId = 1, seasonNumber = 1, episodeNumber = 2, streamUrl = "b", remoteId = null)
        // The arguments are the stored rows and then the freshly fetched rows. The fetched rows
        // carry id 0, as they would before insertion.
        val plan = planEpisodeMerge(
            listOf(a, b),
            listOf(a.copy(id = 0), a.copy(id = 0, episodeNumber = 3), a.copy(id = 0, remoteId = "r2")),
        )
        // The first fetched r1 matches a and is identical to it, so it is neither updated nor
        // inserted. The second r1 row repeats that remoteId and is inserted. r2 is new and is
        // inserted too.
        assertEquals(listOf(a.copy(id = 0, episodeNumber = 3), a.copy(id = 0, remoteId = "r2")), plan.inserts)
        assertEquals(emptyList<EpisodeEntity>(), plan.updates)
        // b has no remoteId and nothing fetched matches it, so its id is planned for deletion.
        assertEquals(listOf(2L), plan.deleteIds)
    }
}
