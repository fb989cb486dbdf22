/*
 * Runs M3uParser over the provider server's m3u_plus playlist, fetched with a plain OkHttp call,
 * and over an inline playlist, then checks the header that parse returns and the entries it hands
 * to the callback one at a time. The entries are split into live channels, movies and series
 * episodes by isVod and isSeries. The tests check how tvg-id, tvg-chno, group-title, catchup
 * attributes, per-entry headers, KODIPROP manifest and DRM lines, EXTHTTP and EXTGRP land in
 * M3uEntry fields.
 */
package tv.own.owntv.core.parser

import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.provider.ProviderServer
import tv.own.owntv.core.player.ManifestType

@RunWith(RobolectricTestRunner::class)
class M3uParserTest {
    @Test
    fun parsesTheProvidersPlaylistIntoLiveMoviesAndEpisodes() = runBlocking {
        // Port 0 lets the server choose a free port, and baseUrl reflects it in every expected
        // URL.
        val server = ProviderServer.start(0, File("stubs/standin/provider/data"))
        try {
            val request = Request.Builder().url("${server.baseUrl()}/get.php?username=demo&password=secret&type=m3u_plus").build()
            val entries = ArrayList<M3uEntry>()
            // parse streams each entry to the lambda and returns the playlist header. use closes
            // the response once parsing has finished.
            val header = OkHttpClient().newCall(request).execute().use { M3uParser().parse(it.body.byteStream()) { e -> entries += e } }

            // The header's guide URL is the provider's xmltv address with the same account as the
            // playlist request.
            assertEquals("${server.baseUrl()}/xmltv.php?username=demo&password=secret", header.urlTvg)
            val live = entries.filter { !it.isVod }
            assertEquals(listOf("Alpha News", "Beta News HD", "City Live", "Goal TV", "Track Side"), live.map { it.name })
            val alpha = live.first()
            assertEquals("alpha.news", alpha.tvgId)
            assertEquals(1, alpha.tvgChno)
            assertEquals("News", alpha.groupTitle)
            assertEquals(3, alpha.catchupDays)
            assertEquals("default", alpha.catchup)
            // Only the first channel declares a header. The second channel's map is empty, so
            // headers don't carry over from one entry to the next.
            assertEquals(mapOf("User-Agent" to "OwnTV-Test"), alpha.headers)
            assertTrue(live[1].headers.isEmpty())
            assertEquals(3, entries.count { it.isVod && !it.isSeries })
            assertEquals(
                listOf("River Town S01E01 Pilot", "River Town S01E02 The Bridge", "River Town S02E01 Floods", "Hill House Stories S01E01 Doors"),
                entries.filter { it.isSeries }.map { it.name },
            )
        } finally {
            server.stop()
        }
    }

    @Test
    fun readsQuotedCommasOptionLinesAndSkipsUrlsWithoutInfo() = runBlocking {
        val text = """
            |#EXTM3U x-tvg-url="http://guide.example/a.xml"
            |http://orphan.example/no-info.ts
            |#EXTINF:-1 tvg-id="a,b" group-title="News, World" catchup-correction="-1.5",Name, with comma
            |#KODIPROP:inputstream.adaptive.manifest_type=mpd
            |#KODIPROP:inputstream.adaptive.license_type=com.widevine.alpha
            |#KODIPROP:inputstream.adaptive.license_key=http://license.example/wv
            |#EXTHTTP:{"Cookie":"k=v"}
            |http://stream.example/a.mpd
            |#EXTINF:-1,Grouped
            |#EXTGRP:Films
            |http://stream.example/b.ts
        """.trimMargin()
        val entries = ArrayList<M3uEntry>()
        val header = M3uParser().parse(text.byteInputStream()) { entries += it }

        assertEquals("http://guide.example/a.xml", header.urlTvg)
        assertEquals(2, entries.size)
        val a = entries[0]
        assertEquals("Name, with comma", a.name)
        assertEquals("a,b", a.tvgId)
        assertEquals("News, World", a.groupTitle)
        // catchup-correction is given in hours: -1.5 h becomes -90 minutes.
        assertEquals(-90, a.catchupCorrectionMin)
        assertEquals(ManifestType.DASH, a.manifestType)
        // The license_type com.widevine.alpha is reduced to the scheme widevine, and license_key
        // becomes the license URL.
        assertEquals("widevine", a.drm?.scheme)
        assertEquals("http://license.example/wv", a.drm?.license)
        // The JSON object on the #EXTHTTP line becomes the entry's headers map.
        assertEquals(mapOf("Cookie" to "k=v"), a.headers)
        // #EXTGRP supplies the group for an entry whose #EXTINF has no group-title.
        assertEquals("Films", entries[1].groupTitle)
    }
}
