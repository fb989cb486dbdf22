/*
 * Suspend function object that writes the given Fahrenheit flag into mutable preferences,
 * overwriting any earlier value.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

class SetWeatherFahrenheitEdit(
    private val fahrenheit: Boolean,
) : suspend (MutablePreferences) -> Unit {

    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.WEATHER_FAHRENHEIT] = fahrenheit
    }
}
