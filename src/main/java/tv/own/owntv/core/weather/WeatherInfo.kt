package tv.own.owntv.core.weather

import kotlin.math.roundToInt

/** The weather now at the user's place: temperature, WMO weather code and whether it is day there. */
data class WeatherInfo(
    val place: String,
    val temperatureC: Double,
    val weatherCode: Int,
    val isDay: Boolean,
) {
    /** Whole degrees in the unit the user chose. */
    fun temperature(fahrenheit: Boolean): Int =
        (if (fahrenheit) temperatureC * 9.0 / 5.0 + 32.0 else temperatureC).roundToInt()
}
