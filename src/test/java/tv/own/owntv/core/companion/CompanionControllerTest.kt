/*
 * Runs the real companion HTTP server from the app's Koin graph on a free local port and talks to
 * it through HttpURLConnection. Each test starts the server, reads the PIN from the Listening
 * state and posts form or binary bodies. It then checks what arrives on the payloads, images or
 * backups flows, or what the state becomes. Koin, the shared CoroutineScope and the database are
 * torn down after every test, so the next test instance can start Koin again.
 */
package tv.own.owntv.core.companion

import androidx.room.Room
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.sync.SyncScopeChoice
import tv.own.owntv.di.allModules

/** The phone's browser sending a source to the TV's companion server, as the app's Koin modules provide it. */
@RunWith(RobolectricTestRunner::class)
class CompanionControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val koin: Koin = startKoin {
        androidContext(context)
        modules(
            allModules + module {
                // An in-memory database definition is added alongside allModules, so the graph's
                // database lives only in memory for the test.
                single { Room.inMemoryDatabaseBuilder(context, OwnTVDatabase::class.java).allowMainThreadQueries().build() }
            },
        )
    }.koin
    private val companion = koin.get<CompanionController>()
    /**
     * Binding port 0 and closing the socket gives a port the OS has just reported as free, and
     * start then uses it.
     */
    private val port = ServerSocket(0).use { it.localPort }

    @After
    fun tearDown() {
        companion.stop()
        koin.get<CoroutineScope>().cancel()
        koin.get<OwnTVDatabase>().close()
        stopKoin()
    }

    /**
     * The form-urlencoded content type is always sent, even for binary bodies. Reading
     * responseCode sends the request and waits for the status.
     */
    private fun post(body: String, path: String = "/source", bytes: ByteArray = body.toByteArray()): Int {
        val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write(bytes) }
        return connection.responseCode.also { connection.disconnect() }
    }

    @Test
    fun aSourcePostedWithThePinReachesTheForm() = runBlocking {
        companion.start(port)
        val pin = (companion.state.value as CompanionServerState.Listening).pin
        // The collector starts in async, and yield lets it begin waiting on first() before the
        // blocking post runs. withTimeout fails the test instead of letting it hang if nothing
        // arrives.
        val received = async { withTimeout(10_000) { companion.payloads.first() } }
        yield()
        // The URL-encoded server field is decoded, and syncLive=Later maps to
        // SyncScopeChoice.Later.
        assertEquals(200, post("pin=$pin&type=M3U&name=Home&server=http%3A%2F%2Fexample.test%2Fa.m3u&syncLive=Later"))
        val payload = received.await()
        assertEquals(SourceType.M3U, payload.type)
        assertEquals("Home", payload.name)
        assertEquals("http://example.test/a.m3u", payload.server)
        assertEquals(SyncScopeChoice.Later, payload.syncLive)
    }

    @Test
    fun aPicturePostedWithThePinArrivesAsAFile() = runBlocking {
        companion.start(port)
        val pin = (companion.state.value as CompanionServerState.Listening).pin
        val received = async { withTimeout(10_000) { companion.images.first() } }
        yield()
        val picture = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        // For binary uploads the PIN travels in the query string. One extra leading character
        // makes it wrong and gives 403.
        assertEquals(403, post("", "/image?pin=x$pin", picture))
        assertEquals(200, post("", "/image?pin=$pin", picture))
        // The upload arrives as a file whose bytes match the posted body exactly.
        assertEquals(picture.toList(), received.await().readBytes().toList())
        // A backup file from the phone arrives the same way, for the backup page to restore.
        val backup = async { withTimeout(10_000) { companion.backups.first() } }
        yield()
        assertEquals(200, post("", "/backup?pin=$pin", "{}".toByteArray()))
        assertEquals("{}", backup.await().readText())
    }

    @Test
    fun aSilentConnectionDoesNotHoldUpTheNextRequest() {
        companion.start(port)
        // The raw socket connects and then sends nothing while the second request is made. A 200
        // within the 5-second read timeout shows the idle connection does not block other clients.
        java.net.Socket("127.0.0.1", port).use {
            val connection = URL("http://127.0.0.1:$port/").openConnection() as HttpURLConnection
            connection.readTimeout = 5_000
            assertEquals(200, connection.responseCode)
            connection.disconnect()
        }
    }

    @Test
    fun wrongPinsLockTheServer() {
        companion.start(port)
        val pin = (companion.state.value as CompanionServerState.Listening).pin
        // Picks a PIN that is certain to differ from the real one.
        val wrong = if (pin == "1000") "1001" else "1000"
        // Five wrong PINs in a row are each refused, and after them the state is Locked.
        repeat(5) { assertEquals(403, post("pin=$wrong&name=x")) }
        assertEquals(CompanionServerState.Locked, companion.state.value)
    }
}
