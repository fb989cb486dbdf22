/*
 * Turns the subtitle search filter on or off as a stored boolean.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

fun applySubSearchFilterEnabled(prefs: MutablePreferences, enabled: Boolean) {
    prefs[SettingsRepository.Keys.SUB_SEARCH_FILTER] = enabled
}
