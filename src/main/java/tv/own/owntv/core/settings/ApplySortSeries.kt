/*
 * Writes the chosen series sort mode into preferences under its own key, as the enum constant's
 * name.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

fun applySortSeries(prefs: MutablePreferences, mode: SettingsRepository.SortMode) {
    prefs[SettingsRepository.Keys.SORT_SERIES] = mode.name
}
