/*
 * Writes the chosen resume mode into mutable preferences.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Resume mode, stored by name. */
internal fun MutablePreferences.applyResumeMode(mode: SettingsRepository.ResumeMode) {
    // Renaming a ResumeMode constant changes the string written here.
    this[SettingsRepository.Keys.RESUME_MODE] = mode.name
}
