/*
 * Drives XtreamClient, built over HttpClient and a plain OkHttpClient, against a ProviderServer
 * that serves a demo account. The streaming calls take a mapper from the provider's fields to a
 * row, a sink that receives each row, and one more lambda that is a no-op here, and they return
 * how many rows were passed on. The tests collect rows in lists to check categories, live, movie
 * and series listings, episodes, the HLS probe and account info, and they check how early stopping
 * and a wrong password behave.
 */
package tv.own.owntv.core.parser

import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.provider.ProviderServer
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.network.HttpClient

@RunWith(RobolectricTestRunner::class)
class XtreamClientTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server on a free port,
     * and stop closes it afterwards.
     */
    private val server = ProviderServer.start(0, File("stubs/standin/provider/data"))
    private val client = XtreamClient(HttpClient(OkHttpClient()))
    private val source = SourceEntity(id = 1, name = "x", type = SourceType.XTREAM, url = server.baseUrl() + "/", username = "demo", password = "secret")

    @After
    fun stop() = server.stop()

    @Test
    fun readsCategoriesListsEpisodesAndProbesHls() = runBlocking {
        assertEquals(listOf(XtCategory("1", "News"), XtCategory("2", "Sports")), client.liveCategories(source))
        val sports = ArrayList<String>()
        // Category 2 narrows the live list to its two channels. The mapper joins id, category,
        // title and URL and ignores the other five fields.
        val n = client.streamLive(source, "2", { id, cat, title, url, _, _, _, _, _ -> "$id|$cat|$title|$url" }, { sports += it }, {})
        assertEquals(2, n)
        // Live URLs are built as /live/user/password/id.ts from the source's base URL and account.
        assertEquals("104|2|Goal TV|${server.baseUrl()}/live/demo/secret/104.ts", sports.first())
        val movies = ArrayList<String>()
        // With null for the category all three movies come back. The mapper keeps id, title,
        // rating and the URL's file extension.
        client.streamVod(source, null, { id, _, title, rating, _, _, url, _ -> "$id $title $rating ${url.substringAfterLast('.')}" }, { movies += it }, {})
        assertEquals(listOf("201 Fast Road 7.1 mp4", "202 Night Chase 6.4 mkv", "203 Funny Farm 5.9 mp4"), movies)
        val shows = ArrayList<Int>()
        client.streamSeries(source, null, { _, _, _, _, _, _, seasons, _, _ -> seasons }, { shows += it }, {})
        // The mapper keeps each show's season count, 2 for the first show and 1 for the second.
        assertEquals(listOf(2, 1), shows)
        assertEquals(listOf(1 to 1, 1 to 2, 2 to 1), client.seriesEpisodes(source, "301").map { it.seasonNumber to it.episodeNumber })

        // The probe reports that the account declares HLS and that an HLS request was actually
        // served.
        val hls = client.testHlsSupport(source, null)
        assertEquals(true, hls.declared)
        assertEquals(HlsProbe.Served, hls.probe)
        val info = client.accountInfo(source)
        assertEquals(1893456000000L, info.expiryMs)
        assertEquals(2, info.maxConnections)
    }

    @Test
    fun stopStreamingEndsAListEarlyAndBadPasswordsAreRefused() = runBlocking {
        var seen = 0
        // The sink throws StopStreaming on the second row, and that ends the listing without the
        // exception escaping. The returned count is 1, so the row whose sink threw is not counted.
        val n = client.streamLive(source, null, { id, _, _, _, _, _, _, _, _ -> id }, { seen++; if (seen == 2) throw XtreamClient.StopStreaming() }, {})
        assertEquals(1, n)
        assertEquals(2, seen)
        // accountInfo reports a failed login through auth instead of throwing. liveCategories, in
        // contrast, throws HttpStatusException carrying the 401.
        assertTrue(!client.accountInfo(source.copy(password = "wrong")).auth)
        try {
            client.liveCategories(source.copy(password = "wrong"))
            fail()
        } catch (e: HttpClient.HttpStatusException) {
            assertEquals(401, e.code)
        }
    }
}
