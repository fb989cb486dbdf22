/*
 * Checks two Xtream and Stalker sync rules end to end. A real SourceRepository, taken from the
 * app's Koin modules, talks to a local HttpServer whose answers each test scripts through serve.
 * Koin, the in-memory database and the server are built in field initializers. Each test adds one
 * source, runs repository.sync, then compares the SyncResult and the stored rows. tearDown undoes
 * all three, so the next test instance can start Koin again.
 */
package tv.own.owntv.core.sync

import androidx.room.Room
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.own.owntv.core.backup.backupModule
import tv.own.owntv.core.customize.customizeModule
import tv.own.owntv.core.di.coreModule
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.databaseModule
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.SourceRepository

/** The rules the Xtream and Stalker syncs rest on, against providers that misbehave on purpose. */
@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Started in a field initializer because the database and repository below are fetched from
     * it. startKoin fails if an earlier test left Koin running, which is why tearDown calls
     * stopKoin.
     */
    private val koin = startKoin {
        androidContext(context)
        modules(
            databaseModule,
            module {
                // An in-memory database that allows main-thread queries, since the DAOs are called
                // straight from runBlocking on the test thread.
                single { Room.inMemoryDatabaseBuilder(context, OwnTVDatabase::class.java).allowMainThreadQueries().build() }
                single { OkHttpClient() }
            },
            syncModule,
            backupModule,
            coreModule,
            customizeModule,
        )
    }.koin
    private val db = koin.get<OwnTVDatabase>()
    private val repository = koin.get<SourceRepository>()
    /**
     * Port 0 lets the system pick a free port; base reads the bound port from server.address each
     * time it is used.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @After
    fun tearDown() {
        server.stop(0)
        db.close()
        stopKoin()
    }

    /**
     * Registers one handler for every path, so call it once per test. Query parameters without '='
     * are dropped, values are URL-decoded, and a repeated key keeps its last value. For example
     * "action=get_live_streams&category_id=1" gives action and category_id. The server starts only
     * after the handler is in place.
     */
    private fun serve(answer: (path: String, query: Map<String, String>) -> Pair<Int, String>) {
        server.createContext("/") { ex ->
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val (code, body) = answer(ex.requestURI.path, query)
            val bytes = body.toByteArray()
            // The exact byte count is sent as the length. For an empty body that count is 0, which
            // HttpServer treats as a chunked response that simply carries no data.
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @Test
    fun cutShortXtreamListIsRecoveredCategoryByCategory(): Unit = runBlocking {
        serve { _, q ->
            200 to when (q["action"]) {
                "get_live_categories" -> """[{"category_id":"1","category_name":"A"},{"category_id":"2","category_name":"B"}]"""
                "get_live_streams" -> when (q["category_id"]) {
                    // No category_id means the whole-list request. Its body stops in the middle of
                    // the second object, so it cannot be parsed as JSON.
                    null -> """[{"stream_id":"10","name":"One","category_id":"1"},{"stream_id":"""
                    "1" -> """[{"stream_id":"10","name":"One","category_id":"1"}]"""
                    else -> """[{"stream_id":"20","name":"Two","category_id":"2"}]"""
                }
                else -> "[]"
            }
        }
        val id = repository.addSource(SourceEntity(name = "X", type = SourceType.XTREAM, url = base, username = "u", password = "p"), 1L)

        // The import is told that the list broke off, after one item, and was read category by category.
        assertEquals(SyncResult.Success(2, 0, 0, listOf(SyncWarning("LIVE", "", SyncWarningKind.BULK_TRUNCATED(1, true), 2))), repository.sync(id))
        // The stored channels match the two per-category lists, with One kept once although the
        // broken list also began with it.
        assertEquals(listOf("One", "Two"), db.channelDao().snapshotAll(listOf(id), 10).map { it.name })
    }

    @Test
    fun stalkerPagesEndAtTheDeclaredTotalAndAFailedPageStopsPruning(): Unit = runBlocking {
        // Read by the handler each time it runs, so the second sync can change what page 2 returns
        // without a new handler.
        var pageTwoFails = false
        var requests = 0
        serve { _, q ->
            requests++
            val js = when ("${q["type"]}/${q["action"]}") {
                "stb/handshake" -> """{"token":"t"}"""
                "vod/get_categories" -> """[{"id":"1","title":"Films"}]"""
                // The second time the portal lists a fourth movie, so the category is read again.
                "vod/get_ordered_list" -> when (q["p"]) {
                    "1" -> """{"total_items":"${if (pageTwoFails) 4 else 3}","max_page_items":"2","data":[{"id":"m1","name":"M1"},{"id":"m2","name":"M2"}]}"""
                    "2" -> if (pageTwoFails) return@serve 500 to "" else """{"total_items":"3","max_page_items":"2","data":[{"id":"m3","name":"M3"}]}"""
                    // Past the end, this portal repeats its last page, as many do.
                    else -> """{"total_items":"3","max_page_items":"2","data":[{"id":"m3","name":"M3"}]}"""
                }
                else -> "[]"
            }
            // Every Stalker answer is wrapped in a "js" object.
            200 to """{"js":$js}"""
        }
        // Live and series syncing are off, so only the movie count in each SyncResult below can be
        // non-zero.
        val portal = SourceEntity(name = "S", type = SourceType.STALKER, url = "$base/stalker_portal/c/", mac = "00:1A:79:00:00:01", syncLive = false, syncSeries = false)
        val id = repository.addSource(portal, 1L)

        // Three movies: total_items 3 with max_page_items 2 makes two pages. Paging has to stop at
        // the declared total, because this portal never answers with an empty page.
        assertEquals(SyncResult.Success(0, 3, 0), repository.sync(id))

        // Resetting the counter makes the five requests checked below those of the second sync
        // alone.
        pageTwoFails = true
        requests = 0
        // Page 1 still yields M1 and M2, and the failing page 2 is reported once as a
        // PAGE_FAILURE.
        assertEquals(SyncResult.Success(0, 2, 0, listOf(SyncWarning("MOVIES", kind = SyncWarningKind.PAGE_FAILURE, count = 1))), repository.sync(id))
        // M3 was not seen this time, but a page failed: nothing is pruned.
        assertEquals(3, db.movieDao().countForSourceOnce(id))
        // The session is kept: categories, the whole-list probe, page 1, then page 2 tried twice.
        assertEquals(5, requests)
    }
}
