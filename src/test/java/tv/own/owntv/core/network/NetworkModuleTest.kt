package tv.own.owntv.core.network

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.own.owntv.core.di.coreModule
import tv.own.owntv.core.settings.SettingsRepository

@RunWith(RobolectricTestRunner::class)
class NetworkModuleTest {
    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun appClientGoesThroughTheSavedProxyWithItsCredentials() = runBlocking {
        var seen = ""
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val auth = ex.requestHeaders.getFirst("Proxy-Authorization")
                if (auth == null) {
                    ex.responseHeaders.add("Proxy-Authenticate", "Basic realm=\"p\"")
                    ex.sendResponseHeaders(407, -1)
                } else {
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
            koin.get<SettingsRepository>().saveProxy(true, "127.0.0.1", proxy.address.port, "ann", "pw")
            val client = koin.get<OkHttpClient>()
            val request = Request.Builder().url("http://provider.invalid/player_api.php").build()
            // The saved proxy reaches the client's selector asynchronously.
            repeat(50) {
                if (seen.isEmpty()) runCatching { client.newCall(request).execute().close() }
                if (seen.isEmpty()) Thread.sleep(50)
            }
            assertEquals("http://provider.invalid/player_api.php VLC/3.0.20 LibVLC/3.0.20", seen)
        } finally {
            // The settings outlive the test in the JVM: later tests go direct again.
            GlobalContext.getOrNull()?.get<SettingsRepository>()?.saveProxy(false, "", 0, "", "")
            proxy.stop(0)
        }
    }
}
