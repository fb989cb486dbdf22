package tv.own.owntv.core.weather

import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.weather.WeatherServer

@RunWith(RobolectricTestRunner::class)
class WeatherRepositoryTest {
    @Test
    fun weatherForATypedPlaceAndNullForAnUnknownOne() = runBlocking {
        val server = WeatherServer(0) { Instant.parse("2026-07-20T12:00:00Z") }.start()
        try {
            val base = "http://127.0.0.1:${server.port}/"
            val repo = WeatherRepository(OkHttpClient(), base, base)
            val info = repo.get(" lisbon ")!!
            assertEquals("Lisbon", info.place)
            assertTrue(info.isDay)
            assertTrue(info.temperatureC in 15.0..40.0)
            assertNull(repo.get("Atlantis"))
        } finally {
            server.stop()
        }
    }
}
