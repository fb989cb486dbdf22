package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Grid columns for the VOD view, clamped to 0..12. Usata da
 *  [SettingsRepository.setVodGridColumns]. */
internal suspend fun vodGridColumnsEdit(
    prefs: MutablePreferences,
    value: Int,
) {
    // Clamps rather than rejects: 20 is stored as 12, and -3 as 0.
    prefs[SettingsRepository.Keys.VOD_GRID_COLUMNS] = value.coerceIn(0, 12)
}
