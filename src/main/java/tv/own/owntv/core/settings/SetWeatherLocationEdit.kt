/*
 * Suspend function object that writes the weather location into mutable preferences.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

class SetWeatherLocationEdit(
    private val location: String,
) : suspend (MutablePreferences) -> Unit {

    override suspend fun invoke(preferences: MutablePreferences) {
        // Whitespace at either end is stripped first, so " Oslo " is stored as "Oslo".
        preferences[SettingsRepository.Keys.WEATHER_LOCATION] = location.trim()
    }
}
