/*
 * Stores the subtitle background opacity percentage exactly as it is passed.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

fun applySubtitleBgOpacity(prefs: MutablePreferences, percent: Int) {
    prefs[SettingsRepository.Keys.SUB_BG_OPACITY] = percent
}
