/*
 * Sets the weather on/off flag in the preferences being edited.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Weather switch. Usata da [SettingsRepository.setWeatherEnabled]. */
internal suspend fun weatherEnabledEdit(
    prefs: MutablePreferences,
    value: Boolean,
) {
    // Overwrites any earlier value for this key.
    prefs[SettingsRepository.Keys.WEATHER_ENABLED] = value
}
