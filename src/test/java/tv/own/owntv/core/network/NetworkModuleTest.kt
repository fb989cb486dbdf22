/*
 * Builds the app's Koin graph from coreModule and networkModule under Robolectric and checks that
 * the OkHttpClient and HttpClient it provides follow the proxy and DNS settings saved in
 * SettingsRepository. Each test starts a JDK HttpServer on a free local port to act as the proxy
 * or the DNS-over-HTTPS server, saves the settings, then retries requests until the change shows,
 * because settings reach the client asynchronously. Each test turns its setting off again in
 * finally, and tearDown stops Koin so that the next test's startKoin finds no running context.
 */
package tv.own.owntv.core.network

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Section
import org.xbill.DNS.Type
import tv.own.owntv.core.di.coreModule
import tv.own.owntv.core.settings.SettingsRepository

@RunWith(RobolectricTestRunner::class)
class NetworkModuleTest {
    @After
    fun tearDown() {
        // Each test calls startKoin, and Koin refuses to start a second global context while one
        // is still running.
        stopKoin()
    }

    @Test
    fun appClientGoesThroughTheSavedProxyWithItsCredentials() = runBlocking {
        // Written on the server's thread and read by the test thread. It stays empty until a
        // request arrives that carries Proxy-Authorization.
        var seen = ""
        // Port 0 lets the system pick a free port, which is read back through proxy.address.port.
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val auth = ex.requestHeaders.getFirst("Proxy-Authorization")
                // A request without credentials gets a 407 with a Basic challenge, so seen is
                // filled only if the client answers the challenge by retrying with the saved user
                // and password.
                if (auth == null) {
                    ex.responseHeaders.add("Proxy-Authenticate", "Basic realm=\"p\"")
                    ex.sendResponseHeaders(407, -1)
                } else {
                    // A request sent through an HTTP proxy carries the absolute URL as its request
                    // target, so the recorded URI starts with the scheme and host.
                    seen = "${ex.requestURI} ${ex.requestHeaders.getFirst("User-Agent")}"
                    ex.sendResponseHeaders(204, -1)
                }
                ex.close()
            }
            start()
        }
        try {
            val koin = startKoin {
                androidContext(RuntimeEnvironment.getApplication())
                modules(coreModule, networkModule)
            }.koin
            // Enables the proxy at the server's address, with user ann and password pw, before the
            // client is fetched.
            koin.get<SettingsRepository>().saveProxy(true, "127.0.0.1", proxy.address.port, "ann", "pw")
            val client = koin.get<OkHttpClient>()
            // The .invalid host never resolves, so the request can reach anything only by going
            // through the proxy.
            val request = Request.Builder().url("http://provider.invalid/player_api.php").build()
            // The saved proxy reaches the client's selector asynchronously.
            repeat(50) {
                // Failed calls are swallowed, whether they are refused connections or a 407 from
                // before the setting lands. The loop makes at most 50 tries 50 ms apart and stops
                // calling once seen is filled.
                if (seen.isEmpty()) runCatching { client.newCall(request).execute().close() }
                if (seen.isEmpty()) Thread.sleep(50)
            }
            // Besides the proxied URL, the recorded value shows the User-Agent header that the
            // app's client put on the request.
            assertEquals("http://provider.invalid/player_api.php VLC/3.0.20 LibVLC/3.0.20", seen)
        } finally {
            // The settings outlive the test in the JVM: later tests go direct again.
            GlobalContext.getOrNull()?.get<SettingsRepository>()?.saveProxy(false, "", 0, "", "")
            proxy.stop(0)
        }
    }

    @Test
    fun appClientResolvesNamesThroughTheSavedDnsOverHttpsServer() = runBlocking {
        // Answers any path with the five-byte body hello. The 5 passed to sendResponseHeaders is
        // that body's length.
        val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                ex.sendResponseHeaders(200, 5)
                ex.responseBody.use { it.write("hello".toByteArray()) }
            }
            start()
        }
        // A DNS-over-HTTPS server (RFC 8484 GET or POST) that answers every A query with this machine.
        val asked = mutableListOf<String>()
        val doh = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/dns-query") { ex ->
                val get = ex.requestURI.rawQuery?.substringAfter("dns=", "")
                val query = Message(if (get.isNullOrEmpty()) ex.requestBody.readBytes() else Base64.getUrlDecoder().decode(get))
                val q = query.question
                // Each question is recorded as name and type, under a lock, because the handler
                // writes the list on the server's thread while the test reads it.
                synchronized(asked) { asked += "${q.name} ${Type.string(q.type)}" }
                // The reply keeps the query's id and question and sets the QR flag, which marks it
                // as a response. Only A queries get a record, so other types, such as AAAA, come
                // back with no answers.
                val answer = Message(query.header.id).apply {
                    header.setFlag(Flags.QR.toInt())
                    addRecord(q, Section.QUESTION)
                    if (q.type == Type.A) {
                        addRecord(ARecord(q.name, DClass.IN, 60, InetAddress.getByName("127.0.0.1")), Section.ANSWER)
                    }
                }.toWire()
                ex.responseHeaders.add("Content-Type", "application/dns-message")
                ex.sendResponseHeaders(200, answer.size.toLong())
                ex.responseBody.use { it.write(answer) }
            }
            start()
        }
        try {
            val koin = startKoin {
                androidContext(RuntimeEnvironment.getApplication())
                modules(coreModule, networkModule)
            }.koin
            // The proxy is turned off so that names are resolved by the client's own resolver, not
            // sent on to a proxy.
            koin.get<SettingsRepository>().saveProxy(false, "", 0, "", "")
            val http = koin.get<HttpClient>()
            // A saved server whose own name doesn't resolve fails lookups as an unknown host, and a later save applies.
            koin.get<SettingsRepository>().saveDns(true, "dns.nosuch.invalid", 53, "")
            var failed: Throwable? = null
            repeat(50) {
                // Evicting the pooled connections makes each try open a new connection, so the
                // name is looked up again under the current settings instead of reusing an older
                // connection.
                http.client.connectionPool.evictAll()
                // Only the first failure is kept. Until the setting lands, localhost still
                // resolves and the request to the site succeeds, which is why the loop waits.
                if (failed == null) failed = runCatching { http.get("http://localhost:${site.address.port}/") }.exceptionOrNull()
                if (failed == null) Thread.sleep(50)
            }
            // The assertion message is the failure itself, so a different exception type, or none,
            // appears in the report.
            assertTrue(failed.toString(), failed is UnknownHostException)
            // Points DNS at the local DoH server's URL and leaves the host empty.
            koin.get<SettingsRepository>().saveDns(true, "", 53, "http://127.0.0.1:${doh.address.port}/dns-query")
            // The saved DNS reaches the client's resolver asynchronously; until then the name does not resolve.
            var body: Result<String> = Result.success("")
            repeat(50) {
                // iptv.example has no public address, so hello can come back only after the local
                // DoH server answers with 127.0.0.1.
                if (body.getOrNull() != "hello") body = runCatching { http.get("http://iptv.example:${site.address.port}/") }
                if (body.getOrNull() != "hello") Thread.sleep(50)
            }
            // If the loop ends without hello, the message is the last exception's stack trace.
            assertEquals(body.exceptionOrNull()?.stackTraceToString(), "hello", body.getOrNull())
            // dnsjava prints names fully qualified, with a trailing dot. The entry proves the
            // lookup went through the DoH server and not through another resolver.
            assertTrue(asked.toString(), "iptv.example. A" in asked)
        } finally {
            // Settings persist across tests in this JVM, so DNS is turned off again for later
            // tests, as the proxy test does with its proxy.
            GlobalContext.getOrNull()?.get<SettingsRepository>()?.saveDns(false, "", 53, "")
            site.stop(0)
            doh.stop(0)
        }
    }
}
