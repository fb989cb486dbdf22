/*
 * Saves the subtitle colour hex string after trimming surrounding whitespace.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

fun applySubtitleColor(prefs: MutablePreferences, hex: String) {
    prefs[SettingsRepository.Keys.SUB_COLOR] = hex.trim()
}
