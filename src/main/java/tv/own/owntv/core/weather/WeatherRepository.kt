/*
 * Looks up the current weather for a typed place name with two HTTP calls in sequence on the IO
 * dispatcher. The first is a geocoding search that keeps only the top match. The second asks the
 * forecast endpoint for three current fields at that match's coordinates. Both calls go through
 * one helper that throws on a non-success status and parses the body as JSON.
 */
package tv.own.owntv.core.weather

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import tv.own.owntv.core.network.HttpClient

/**
 * Current weather for a place name, from an Open-Meteo style service: the place is looked up at
 * [geocodingBase]`v1/search`, then its weather at [forecastBase]`v1/forecast`. Both bases end in "/".
 */
class WeatherRepository(
    private val http: OkHttpClient,
    private val geocodingBase: String,
    private val forecastBase: String,
) {
    /** Null when no place has that name; a network or HTTP failure throws. */
    suspend fun get(location: String): WeatherInfo? = withContext(Dispatchers.IO) {
        val search = "${geocodingBase}v1/search".toHttpUrl().newBuilder()
            .addQueryParameter("name", location.trim())
            .addQueryParameter("count", "1")
            .build()
        // A missing or empty results array means no place matched, which gives the null result; a
        // place without latitude or longitude throws from getDouble.
        val place = getJson(search.toString()).optJSONArray("results")?.optJSONObject(0) ?: return@withContext null
        val forecast = "${forecastBase}v1/forecast".toHttpUrl().newBuilder()
            .addQueryParameter("latitude", place.getDouble("latitude").toString())
            .addQueryParameter("longitude", place.getDouble("longitude").toString())
            .addQueryParameter("current", "temperature_2m,weather_code,is_day")
            .build()
        // A reply without a current object throws, unlike the null returned for an unknown place.
        val now = getJson(forecast.toString()).getJSONObject("current")
        WeatherInfo(
            place = place.optString("name", location),
            temperatureC = now.getDouble("temperature_2m"),
            weatherCode = now.getInt("weather_code"),
            isDay = now.optInt("is_day", 1) == 1,
        )
    }

    private fun getJson(url: String): JSONObject =
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw HttpClient.HttpStatusException(response.code, url)
            // The body is read inside use, so the response is closed after reading and also when
            // the status exception is thrown.
            JSONObject(response.body.string())
        }

    companion object {
        const val GEOCODING_BASE = "https://geocoding-api.open-meteo.com/"
        const val FORECAST_BASE = "https://api.open-meteo.com/"
    }
}
