/*
 * Saves the subtitle search language codes after trimming surrounding whitespace.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

fun applySubSearchLanguages(prefs: MutablePreferences, codes: String) {
    prefs[SettingsRepository.Keys.SUB_SEARCH_LANGS] = codes.trim()
}
