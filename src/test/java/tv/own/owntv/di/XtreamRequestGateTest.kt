/*
 * Starts a local HttpServer whose player_api.php handler records how many requests are inside it
 * at once, on a four-thread pool that could serve all of them together. It then fires three
 * parallel requests through the OkHttp client Koin builds with providerCompatModule. A peak of one
 * shows that the client serialises player_api calls to one host.
 */
package tv.own.owntv.di

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.own.owntv.core.di.coreModule
import tv.own.owntv.core.network.HttpClient
import tv.own.owntv.core.network.networkModule
import tv.own.owntv.core.sync.syncModule

@RunWith(RobolectricTestRunner::class)
class XtreamRequestGateTest {
    @Test
    fun playerApiRequestsToOneHostRunOneAtATime() {
        val inFlight = AtomicInteger()
        val most = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/player_api.php") { ex ->
                most.accumulateAndGet(inFlight.incrementAndGet(), ::maxOf)
                // The sleep holds each request long enough that unserialised calls would overlap
                // and push most to 2 or 3.
                Thread.sleep(150)
                // Counted out before the answer leaves, so the next request the gate lets through can't overlap it.
                inFlight.decrementAndGet()
                val body = "[]".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            executor = java.util.concurrent.Executors.newFixedThreadPool(4)
            start()
        }
        try {
            // The provider client as the app's modules build it, in allModules' order.
            val client = startKoin {
                androidContext(RuntimeEnvironment.getApplication())
                modules(coreModule, networkModule, syncModule, providerCompatModule)
            }.koin.get<HttpClient>().client
            val url = "http://127.0.0.1:${server.address.port}/player_api.php?action=get_live_streams"
            // Each call runs on its own thread and reads the body inside use, so every response is
            // closed.
            val calls = List(3) {
                thread { client.newCall(Request.Builder().url(url).build()).execute().use { it.body.string() } }
            }
            calls.forEach { it.join() }
            assertEquals(1, most.get())
        } finally {
            stopKoin()
            server.stop(0)
        }
    }
}
