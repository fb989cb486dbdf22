/*
 * Records, within a preferences edit, that a restore has begun, using the description as the
 * marker.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Sets the [SettingsRepository.Keys.RESTORE_IN_PROGRESS] marker to [description].
 */
internal fun markRestoreStarted(prefs: MutablePreferences, description: String) {
    // Overwrites any earlier marker stored under this key.
    prefs[SettingsRepository.Keys.RESTORE_IN_PROGRESS] = description
}
