/*
 * Runs SourceTester.test against the fixture ProviderServer for Xtream, Stalker portal and M3U
 * sources. A valid account yields Ok with whatever account details that kind of source exposes.
 * Wrong credentials yield AuthFailed, and a host with nothing listening yields Unreachable. The
 * server is stopped in the finally block before the unreachable case runs.
 */
package tv.own.owntv.core.repository

import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.provider.ProviderServer
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.network.HttpClient
import tv.own.owntv.core.parser.XtreamClient
import tv.own.owntv.core.stalker.StalkerClient

@RunWith(RobolectricTestRunner::class)
class SourceTesterTest {
    @Test
    fun testsEachKindOfSourceAndReadsItsExpiry() = runBlocking {
        val server = ProviderServer.start(0, File("stubs/standin/provider/data"))
        val http = HttpClient(OkHttpClient())
        val tester = SourceTester(http, XtreamClient(http), StalkerClient(http))
        try {
            val xtream = SourceEntity(name = "x", type = SourceType.XTREAM, url = server.baseUrl(), username = "demo", password = "secret")
            // For Xtream, Ok carries the expiry as epoch milliseconds, plus the account status and
            // the active and maximum connection counts from the fixture.
            assertEquals(SourceTestResult.Ok(expiryMs = 1893456000000L, status = "Active", activeConnections = 0, maxConnections = 2), tester.test(xtream))
            assertEquals(SourceTestResult.AuthFailed, tester.test(xtream.copy(password = "nope")))

            val stalker = SourceEntity(name = "s", type = SourceType.STALKER, url = server.baseUrl() + "/stalker_portal/c/", mac = "00:1a:79:00:00:01")
            // The portal reports its expiry as raw text, not milliseconds. A lower-case MAC is
            // accepted here.
            assertEquals(SourceTestResult.Ok(expiryText = "2030-01-01 00:00:00"), tester.test(stalker))
            assertEquals(SourceTestResult.AuthFailed, tester.test(stalker.copy(mac = "00:1A:79:00:00:09")))

            val m3u = SourceEntity(name = "m", type = SourceType.M3U, url = "${server.baseUrl()}/get.php?username=demo&password=secret")
            // A working M3U URL gives a bare Ok with no account details.
            assertEquals(SourceTestResult.Ok(), tester.test(m3u))
        } finally {
            server.stop()
        }
        // This loopback port has no listener in the test, so the connection fails before any HTTP
        // exchange.
        val gone = SourceEntity(name = "x", type = SourceType.XTREAM, url = "http://127.0.0.1:9", username = "a", password = "b")
        assertTrue(tester.test(gone) is SourceTestResult.Unreachable)
    }
}
