/*
 * Writes the chosen VOD engine into the preferences being edited.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.player.EnginePreference

/** VOD engine preference. Usata da [SettingsRepository.setVodEnginePreference]. */
internal suspend fun vodEnginePreferenceEdit(
    prefs: MutablePreferences,
    value: EnginePreference,
) {
    // Stored as the enum constant's name string.
    prefs[SettingsRepository.Keys.VOD_ENGINE] = value.name
}
