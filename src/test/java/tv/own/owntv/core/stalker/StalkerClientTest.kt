/*
 * Exercises StalkerClient against the loopback provider's portal. A handshake returns an API base
 * and token, which the later calls take along with the MAC and user agent to read genres, paged
 * channels, VOD and series pages, a stream link and the account expiry. Other tests check refusals
 * reported as HttpStatusException codes, the MAC and portal URL helpers, and an OkHttp interceptor
 * that answers one endpoint with an HTML page so the handshake moves on.
 */
package tv.own.owntv.core.stalker

import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.provider.ProviderServer
import tv.own.owntv.core.network.HttpClient

@RunWith(RobolectricTestRunner::class)
class StalkerClientTest {
    /**
     * JUnit builds a fresh instance per test, so each test gets its own server, and stop shuts it
     * down afterwards.
     */
    private val server = ProviderServer.start(0, File("stubs/standin/provider/data"))
    private val client = StalkerClient(HttpClient(OkHttpClient()))
    /**
     * The MAC the server knows; the refusal test changes only its last group.
     */
    private val creds = StalkerCredentials("${server.baseUrl()}/stalker_portal/c/", "00:1A:79:00:00:01", StalkerCredentials.DEFAULT_USER_AGENT)

    @After
    fun stop() = server.stop()

    @Test
    fun handshakeThenGenresChannelPagesVodAndLinks() = runBlocking {
        val s = client.handshake(creds)
        assertTrue(s.apiBase.endsWith("/stalker_portal/server/load.php"))
        // The "*" genre is filtered out before the titles are compared.
        val genres = client.getGenres(s.apiBase, creds.mac, s.token, creds.userAgent).filter { it.id != "*" }
        assertEquals(listOf("News", "Sports"), genres.map { it.title })

        // Three channels in genre 1, two a page: page 2 holds the last one, page 3 is past the end.
        val p1 = client.getLiveChannelsPage(s.apiBase, creds.mac, s.token, creds.userAgent, "1", 1)
        assertEquals(3, p1.totalItems)
        assertEquals(2, p1.maxPageItems)
        val p2 = client.getLiveChannelsPage(s.apiBase, creds.mac, s.token, creds.userAgent, "1", 2)
        assertEquals(listOf("City Live"), p2.items.map { it.name })
        // A page past the end comes back empty rather than failing.
        assertTrue(client.getLiveChannelsPage(s.apiBase, creds.mac, s.token, creds.userAgent, "1", 3).items.isEmpty())
        val alpha = p1.items.first()
        assertEquals("alpha.news", alpha.xmltvId)
        assertTrue(alpha.archive)

        // getAllChannels returns all 5 channels, more than the 3 in genre 1.
        assertEquals(5, client.getAllChannels(s.apiBase, creds.mac, s.token, creds.userAgent).size)
        val vod = client.getVodPage(s.apiBase, creds.mac, s.token, creds.userAgent, "*", 1)
        assertEquals(3, vod.totalItems)
        assertEquals("10", vod.items.first().categoryId)
        assertEquals(listOf("River Town", "Hill House Stories"), client.getSeriesPage(s.apiBase, creds.mac, s.token, creds.userAgent, "20", 1).items.map { it.name })

        // The query string is dropped, so only the link's path is compared.
        assertEquals("${server.baseUrl()}/live/demo/secret/101.m3u8", client.createLink(s, creds, "itv", alpha.cmd)?.substringBefore('?'))
        assertEquals("2030-01-01 00:00:00", client.getAccountExpiry(s, creds))
    }

    @Test
    fun unknownMacAndStaleTokenAreRefused() = runBlocking {
        try {
            // A MAC the portal does not know fails the handshake with 401.
            client.handshake(creds.copy(mac = "00:1A:79:00:00:02"))
            fail()
        } catch (e: HttpClient.HttpStatusException) {
            assertEquals(401, e.code)
        }
        val s = client.handshake(creds)
        try {
            // A token other than the one the handshake issued is refused with 401.
            client.getGenres(s.apiBase, creds.mac, "stale", creds.userAgent)
            fail()
        } catch (e: HttpClient.HttpStatusException) {
            assertEquals(401, e.code)
        }
    }

    @Test
    fun macsAndPortalUrls() {
        assertEquals("00:1A:79:AB:CD:EF", StalkerClient.canonicalizeMac("00-1a-79-ab-cd-ef"))
        // Surrounding spaces and a MAC with no separators are accepted as well.
        assertEquals("00:1A:79:AB:CD:EF", StalkerClient.canonicalizeMac(" 001A79ABCDEF "))
        // Five groups instead of six give null.
        assertNull(StalkerClient.canonicalizeMac("00:1A:79:AB:CD"))
        assertTrue(StalkerClient.isValidPortalUrl("http://portal.example:8080/c/"))
        // Without a scheme the portal URL is rejected.
        assertTrue(!StalkerClient.isValidPortalUrl("portal.example/c/"))
    }

    @Test
    fun anEndpointAnsweringWithAWebPageIsPassedOver() = runBlocking {
        // A misrouted path answers 200 with a web page; the next endpoint is the portal.
        val misrouted = OkHttpClient.Builder().addInterceptor { chain ->
            if (chain.request().url.encodedPath != "/stalker_portal/server/load.php") return@addInterceptor chain.proceed(chain.request())
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("<html><body>Not here</body></html>".toResponseBody()).build()
        }.build()
        // load.php answers with an HTML page, so the handshake settles on portal.php.
        assertTrue(StalkerClient(HttpClient(misrouted)).handshake(creds).apiBase.endsWith("/stalker_portal/portal.php"))
    }
}
