/*
 * Stores the subtitle position using the position's key value, not its name.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

fun applySubtitlePosition(prefs: MutablePreferences, position: SubtitleStyle.Position) {
    prefs[SettingsRepository.Keys.SUB_POSITION] = position.key
}
