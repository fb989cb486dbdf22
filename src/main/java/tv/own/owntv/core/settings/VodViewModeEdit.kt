/*
 * Writes the chosen VOD view mode into the preferences being edited.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** VOD view mode. Usata da [SettingsRepository.setVodViewMode]. */
internal suspend fun vodViewModeEdit(
    prefs: MutablePreferences,
    value: SettingsRepository.VodViewMode,
) {
    // Kept as the enum constant's name.
    prefs[SettingsRepository.Keys.VOD_VIEW_MODE] = value.name
}
