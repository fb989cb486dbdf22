/*
 * Runs EpgRepository guide imports end to end. A JDK HttpServer on a free loopback port, or the
 * fixture ProviderServer, serves XMLTV. refreshUrl downloads it, parses it and writes programmes
 * into Room, and the assertions read them back through the EPG DAO. The guide-days setting is
 * written before each refresh because it decides which programmes a refresh keeps. The file also
 * covers guideUrls for each source type, filling the guide from a cached file, and how
 * EpgSourceStore keeps sync errors.
 */
package tv.own.owntv.core.repository

import androidx.room.Room
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.provider.ProviderServer
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.i18n.LocaleStore
import tv.own.owntv.core.network.HttpClient
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.stalker.StalkerAuth
import tv.own.owntv.core.stalker.StalkerClient
import tv.own.owntv.core.stalker.StalkerEpgLoader

@RunWith(RobolectricTestRunner::class)
class EpgRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = Room.inMemoryDatabaseBuilder(context, OwnTVDatabase::class.java).allowMainThreadQueries().build()
    private val settings = SettingsRepository(context, LocaleStore.from(context))
    /**
     * Every collaborator gets its own HttpClient over a fresh OkHttpClient. The settings instance
     * is shared with the tests so that setGuideDaysToKeep takes effect on the next refresh.
     */
    private val repository = EpgRepository(context, HttpClient(OkHttpClient()), db.epgDao(), db, StalkerEpgLoader(StalkerClient(HttpClient(OkHttpClient())), StalkerAuth(StalkerClient(HttpClient(OkHttpClient())))), settings)
    /**
     * Port 0 lets the OS pick a free port, which the tests read back from server.address.port when
     * building URLs.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @After
    fun tearDown() {
        server.stop(0)
        db.close()
    }

    @Test
    fun importsGzippedXmltvFromUrlSkippingMalformedProgramme() = runBlocking {
        // Rounds now down to the whole hour and adds one hour, so the programme always lies in the
        // future. For example, now = 7_500_000 gives 7_200_000 + 3_600_000 = 10_800_000.
        val start = System.currentTimeMillis() / 3_600_000L * 3_600_000L + 3_600_000L
        // Formats the time in GMT-03:00 and appends "-0300". The check that startMs equals start
        // therefore proves the parser applies the offset.
        fun stamp(ms: Long) = java.text.SimpleDateFormat("yyyyMMddHHmmss").apply {
            timeZone = java.util.TimeZone.getTimeZone("GMT-03:00")
        }.format(java.util.Date(ms)) + " -0300"
        val xml = """<?xml version="1.0"?><tv>
            <channel id="News.One"><display-name>News One</display-name><icon src="http://logo/n.png"/></channel>
            <programme start="${stamp(start)}" stop="${stamp(start + 1_800_000)}" channel="News.One">
              <title>Morning</title><desc>Headlines</desc><category>News</category><date>2024</date></programme>
            <programme start="garbage" stop="${stamp(start)}" channel="News.One"><title>Broken</title></programme>
            </tv>"""
        // The body is gzipped but is served with no Content-Encoding header from a path without
        // ".gz". The compression can only be recognised from the bytes themselves.
        val gz = ByteArrayOutputStream().also { GZIPOutputStream(it).use { z -> z.write(xml.toByteArray()) } }.toByteArray()
        server.createContext("/xmltv.php") { ex ->
            ex.sendResponseHeaders(200, gz.size.toLong())
            ex.responseBody.use { it.write(gz) }
        }
        server.start()

        // Arguments are source id 5, the feed URL, a user-agent string and a progress callback
        // that is ignored here. The return value is the number of programmes written.
        val written = repository.refreshUrl(5L, "http://127.0.0.1:${server.address.port}/xmltv.php", "UA") { _, _ -> }

        assertEquals(1, written)
        // The feed declares "News.One", but the rows are found under "news.one", so channel ids
        // are stored lower-cased.
        val programmes = db.epgDao().programmesForChannel("news.one", start - 1, start + 3_600_000L)
        assertEquals(listOf("Morning"), programmes.map { it.title })
        assertEquals(start, programmes.single().startMs)
        assertEquals("News", programmes.single().categories)
        // The channel entry from the feed counts as one guide channel for source 5.
        assertEquals(1, db.epgDao().countGuideChannels(listOf(5L)))
    }

    @Test
    fun aRefreshDropsWhatTheFeedNoLongerListsAndKeepsTheChosenDays() = runBlocking {
        settings.setGuideDaysToKeep(2)
        val start = System.currentTimeMillis() / 3_600_000L * 3_600_000L + 3_600_000L
        fun stamp(ms: Long) = java.text.SimpleDateFormat("yyyyMMddHHmmss").apply {
            timeZone = java.util.TimeZone.getTimeZone("UTC")
        }.format(java.util.Date(ms)) + " +0000"
        fun programme(channel: String, hour: Int, title: String) =
            """<channel id="$channel"/><programme start="${stamp(start + hour * 3_600_000L)}" stop="${stamp(start + (hour + 1) * 3_600_000L)}" channel="$channel"><title>$title</title></programme>"""
        // A30 starts 30 hours after start. That is inside a two-day window, so the first refresh
        // writes all 4 programmes.
        var feed = "<tv>" + programme("a.one", 0, "A0") + programme("a.one", 1, "A1") + programme("a.one", 30, "A30") + programme("b.two", 0, "B0") + "</tv>"
        server.createContext("/g.xml") { ex ->
            val bytes = feed.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/g.xml"
        assertEquals(4, repository.refreshUrl(7L, url, null) { _, _ -> })

        // The next feed drops A1 and the whole of b.two; the guide is now kept one day.
        settings.setGuideDaysToKeep(1)
        feed = "<tv>" + programme("a.one", 0, "A0") + programme("a.one", 30, "A30") + "</tv>"
        repository.refreshUrl(7L, url, null) { _, _ -> }

        // After the second refresh, A1 is gone because the feed dropped it. A30 is gone because 30
        // hours now lies beyond the one-day window. Only A0 remains.
        assertEquals(listOf("A0"), db.epgDao().programmesForChannel("a.one", start - 1, start + 40 * 3_600_000L).map { it.title })
        assertEquals(emptyList<String>(), db.epgDao().programmesForChannel("b.two", start - 1, start + 40 * 3_600_000L).map { it.title })
        // b.two disappeared from the feed, so its guide channel is removed as well and only a.one
        // is counted.
        assertEquals(1, db.epgDao().countGuideChannels(listOf(7L)))
    }

    @Test
    fun importsProviderGuidesForXtreamAndStalkerSources() = runBlocking {
        // Port 0 again picks a free port. The fixture files under the given directory supply the
        // provider's Xtream and portal responses.
        val provider = ProviderServer.start(0, File("stubs/standin/provider/data"))
        try {
            val xtream = SourceEntity(id = 1, name = "X", type = SourceType.XTREAM, url = provider.baseUrl(), username = "demo", password = "secret")
            val portal = SourceEntity(
                name = "P", type = SourceType.STALKER, url = "${provider.baseUrl()}/stalker_portal/c/",
                mac = "00:1A:79:00:00:01", importPortalEpg = true,
            )
            // The portal row is inserted first so that its generated id can be written into its
            // guide URL later.
            val portalId = db.sourceDao().insert(portal)
            settings.setGuideDaysToKeep(3)
            val now = System.currentTimeMillis()

            // Four channels with guide ids, a programme an hour over two days around now; the past
            // beyond six hours stays only for a channel with catch-up.
            db.channelDao().insertAll(listOf(ChannelEntity(sourceId = 1, name = "A", streamUrl = "s", epgChannelId = " Alpha.News", catchup = true)))
            // The fixture guide gives 4 channels × 48 hourly programmes = 192 rows, and all of
            // them are written.
            assertEquals(4 * 48, repository.refreshUrl(11L, repository.guideUrls(xtream).single(), null) { _, _ -> })
            val kept = db.epgDao().programmesForChannel("alpha.news", now - 90_000_000L, now + 90_000_000L)
            // 82_800_000 ms is 23 hours. With catch-up, alpha.news keeps programmes reaching about
            // a day into the past as well as into the future.
            assertTrue(kept.first().startMs <= now - 82_800_000L && kept.last().stopMs >= now + 82_800_000L)
            val cut = db.epgDao().programmesForChannel("beta.news", now - 90_000_000L, now + 90_000_000L)
            // beta.news has no catch-up, so its past is cut. Its earliest kept programme still
            // ends no earlier than 21_600_000 ms (6 hours) ago.
            assertTrue(cut.first().stopMs >= now - 21_600_000L && cut.last().stopMs >= now + 82_800_000L)

            // The portal's guide lands under the channels' guide keys; a channel without one keeps its portal id.
            assertTrue(repository.refreshUrl(12L, repository.guideUrls(portal.copy(id = portalId)).single(), null) { _, _ -> } > 0)
            // "105" is a portal channel id with no guide key. The window now..now+1 picks out the
            // programme on air, and it is stored under source 12.
            val onNow = db.epgDao().programmesForChannel("105", now, now + 1)
            assertEquals(listOf(12L), onNow.map { it.sourceId })
            assertTrue(onNow.single().title.startsWith("Track Side at "))
        } finally {
            provider.stop()
        }
    }

    @Test
    fun cachedGuideFillsOnlyTheAskedChannelsAndAStaleCacheIsIgnored() = runBlocking {
        settings.setGuideDaysToKeep(3)
        val start = System.currentTimeMillis() / 3_600_000L * 3_600_000L + 3_600_000L
        fun stamp(ms: Long) = java.text.SimpleDateFormat("yyyyMMddHHmmss").apply {
            timeZone = java.util.TimeZone.getTimeZone("UTC")
        }.format(java.util.Date(ms)) + " +0000"
        fun programme(channel: String, title: String) =
            """<programme start="${stamp(start)}" stop="${stamp(start + 3_600_000L)}" channel="$channel"><title>$title</title></programme>"""
        // The file name epg_9.xml ties this cache to source 9, the same source as the "Old" row
        // inserted below.
        val cache = File(context.cacheDir, "epg_9.xml")
        cache.writeText("<tv>${programme("a.one", "A")}${programme("b.two", "B")}</tv>")
        db.epgDao().upsertProgrammes(listOf(EpgProgrammeEntity(sourceId = 9, epgChannelId = "a.one", startMs = start + 3_600_000L, stopMs = start + 7_200_000L, title = "Old")))

        // The asked channel is cleared in the cache's feed and filled from the file; the other stays out.
        assertTrue(repository.storeProgrammesForIdsFromCache(setOf(" A.ONE ", " ")))
        assertEquals(listOf("A"), db.epgDao().programmesForChannel("a.one", start - 1, start + 7_200_000L).map { it.title })
        assertEquals(0, db.epgDao().programmesForChannel("b.two", start - 1, start + 7_200_000L).size)

        // Backdating the file by two days makes the cache stale, so it is not read and the call
        // returns false.
        cache.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L)
        assertFalse(repository.storeProgrammesForIdsFromCache(setOf("b.two")))
    }

    @Test
    fun guideUrlsFollowTheSourceKind() {
        val xtream = SourceEntity(id = 3, name = "X", type = SourceType.XTREAM, url = "http://host:8080/", username = "u", password = "p w")
        // The Xtream guide URL is built from the base URL, with the trailing slash dropped, plus
        // the credentials. The space in the password is percent-encoded as %20.
        assertEquals(listOf("http://host:8080/xmltv.php?username=u&password=p%20w"), repository.guideUrls(xtream))
        // For M3U sources, epgUrl is split on commas and each part is trimmed.
        val m3u = xtream.copy(type = SourceType.M3U, epgUrl = "http://a/1.xml, http://a/2.xml.gz")
        assertEquals(listOf("http://a/1.xml", "http://a/2.xml.gz"), repository.guideUrls(m3u))
        val portal = repository.guideUrls(xtream.copy(type = SourceType.STALKER)).single()
        // A portal guide URL carries its source id (3), and stalkerSourceIdOf reads it back. An
        // ordinary feed URL yields null.
        assertEquals(3L, EpgRepository.stalkerSourceIdOf(portal))
        assertNull(EpgRepository.stalkerSourceIdOf("http://a/1.xml"))
    }

    @Test
    fun sourceStoreKeepsFailureTextUntilNextGoodSync() {
        val store = EpgSourceStore(context)
        val added = store.add("Guide", "http://a/g.xml", null)
        store.setSynced(added.id, 10L, "HTTP 404")
        // ensure with an already-stored URL hands back the existing entry, with its failure text,
        // instead of adding another. getAll below still has one entry.
        assertEquals("HTTP 404", store.ensure("Other", "http://a/g.xml", null).lastError)
        store.setSynced(added.id, 20L, null)
        // A sync with no error clears lastError and records the new time. The entry keeps its
        // original name and id.
        assertEquals(listOf(added.copy(lastSyncAt = 20L)), store.getAll())
        store.delete(added.id)
        assertEquals(emptyList<Any>(), store.getAll())
    }
}
