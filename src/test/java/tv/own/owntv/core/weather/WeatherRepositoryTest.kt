/*
 * Runs WeatherRepository as coreModule and networkModule build it under Koin, pointed through the
 * weatherBaseUrl property at a local WeatherServer. It checks that a typed place resolves and that
 * an unknown one does not.
 */
package tv.own.owntv.core.weather

import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.weather.WeatherServer
import tv.own.owntv.core.di.coreModule
import tv.own.owntv.core.network.networkModule

@RunWith(RobolectricTestRunner::class)
class WeatherRepositoryTest {
    @Test
    fun weatherForATypedPlaceAndNullForAnUnknownOne() = runBlocking {
        // Port 0 lets the system pick a free port, read back through server.port. The lambda gives
        // the server a fixed current instant, and the isDay assertion relies on it.
        val server = WeatherServer(0) { Instant.parse("2026-07-20T12:00:00Z") }.start()
        try {
            // The service as networkModule builds it, pointed at the stand-in as the start points it.
            val repo = startKoin {
                androidContext(RuntimeEnvironment.getApplication())
                properties(mapOf("weatherBaseUrl" to "http://127.0.0.1:${server.port}/"))
                modules(coreModule, networkModule)
            }.koin.get<WeatherRepository>()
            // Surrounding spaces and lower case in the query still resolve to the place named
            // Lisbon.
            val info = repo.get(" lisbon ")!!
            assertEquals("Lisbon", info.place)
            assertTrue(info.isDay)
            assertTrue(info.temperatureC in 15.0..40.0)
            // An unknown place gives null rather than an exception.
            assertNull(repo.get("Atlantis"))
        } finally {
            // Koin is stopped in finally so the global context does not carry over into the next
            // test.
            stopKoin()
            server.stop()
        }
    }
}
