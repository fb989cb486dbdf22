// Stand-in for the public weather service the app asks (an Open-Meteo style API: place search and
// current weather). Not the real service: it knows a few places and works the weather out from the
// place and the time, so the clock's weather shows without going out to the internet.
// Run alone: see README (Stand-in servers).
package standin.weather

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.round
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves place search and current weather as JSON on a local HTTP server: respond decodes the
 * query, calls search or forecast, and turns an IllegalArgumentException into a 400 error body.
 * Search prefix-matches ten fixed places, while forecast derives temperature, weather code and day
 * flag from the coordinates and the injected clock.
 */
class WeatherServer(port: Int, private val now: () -> Instant = Instant::now) {
    private class Place(val name: String, val country: String, val latitude: Double, val longitude: Double)

    private val places = listOf(
        Place("Lisbon", "Portugal", 38.72, -9.14),
        Place("London", "United Kingdom", 51.51, -0.13),
        Place("Madrid", "Spain", 40.42, -3.70),
        Place("Berlin", "Germany", 52.52, 13.41),
        Place("Oslo", "Norway", 59.91, 10.75),
        Place("Cairo", "Egypt", 30.04, 31.24),
        Place("New York", "United States", 40.71, -74.01),
        Place("Buenos Aires", "Argentina", -34.61, -58.38),
        Place("Sydney", "Australia", -33.87, 151.21),
        Place("Tokyo", "Japan", 35.69, 139.69),
    )

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/v1/search") { ex -> respond(ex) { search(it) } }
        createContext("/v1/forecast") { ex -> respond(ex) { forecast(it) } }
    }

    val port: Int get() = server.address.port

    fun start(): WeatherServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun respond(ex: HttpExchange, answer: (Map<String, String>) -> JSONObject) {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val (code, body) = try {
            200 to answer(query)
        } catch (e: IllegalArgumentException) {
            400 to JSONObject().put("error", true).put("reason", e.message)
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun search(q: Map<String, String>): JSONObject {
        val name = q["name"]?.trim()?.lowercase() ?: throw IllegalArgumentException("Parameter 'name' is missing")
        val count = q["count"]?.toIntOrNull() ?: 10
        val found = places.filter { it.name.lowercase().startsWith(name) }.take(count)
        // Like the real service, no "results" key when nothing matches.
        if (found.isEmpty()) return JSONObject()
        return JSONObject().put("results", JSONArray(found.map {
            JSONObject().put("name", it.name).put("country", it.country)
                .put("latitude", it.latitude).put("longitude", it.longitude)
        }))
    }

    /**
     * Always returns the current block and ignores any current parameter, unlike Open-Meteo, which
     * includes only the variables asked for.
     */
    private fun forecast(q: Map<String, String>): JSONObject {
        val lat = q["latitude"]?.toDoubleOrNull() ?: throw IllegalArgumentException("Parameter 'latitude' is missing")
        val lon = q["longitude"]?.toDoubleOrNull() ?: throw IllegalArgumentException("Parameter 'longitude' is missing")
        val t = now().atOffset(ZoneOffset.UTC)
        // Local solar hour, and a year that is warm in July in the north and in January in the south.
        val hour = ((t.hour + t.minute / 60.0 + lon / 15.0) % 24 + 24) % 24
        val season = sin((t.dayOfYear - 105) / 365.0 * 2 * PI) * (if (lat >= 0) 1 else -1)
        val temp = 27 - 0.45 * abs(lat) + 9 * season * abs(lat) / 60 + 5 * sin((hour - 9) / 24 * 2 * PI)
        val codes = intArrayOf(0, 1, 2, 3, 45, 61, 80, 95)
        var code = codes[floorMod(t.dayOfYear + floor(lat).toInt() + floor(lon).toInt(), codes.size)]
        if (temp < 1 && code in setOf(61, 80)) code = 71
        return JSONObject().put("latitude", lat).put("longitude", lon).put(
            "current",
            JSONObject()
                .put("time", t.withSecond(0).withNano(0).toLocalDateTime().toString())
                .put("temperature_2m", round(temp * 10) / 10)
                .put("weather_code", code)
                .put("is_day", if (hour in 6.0..18.0) 1 else 0),
        )
    }

    private fun floorMod(a: Int, b: Int) = ((a % b) + b) % b
}

fun main(args: Array<String>) {
    val server = WeatherServer(args.firstOrNull()?.toInt() ?: 8093).start()
    println("Weather stand-in on http://127.0.0.1:${server.port}/")
}
