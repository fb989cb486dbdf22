/*
 * Writes the chosen VOD layout into the preferences being edited.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** VOD view layout. Usata da [SettingsRepository.setVodLayout]. */
internal suspend fun vodLayoutEdit(
    prefs: MutablePreferences,
    value: SettingsRepository.VodLayout,
) {
    // Saved as the constant's name string.
    prefs[SettingsRepository.Keys.VOD_LAYOUT] = value.name
}
