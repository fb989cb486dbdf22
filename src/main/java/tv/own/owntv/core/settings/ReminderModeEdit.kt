/*
 * Writes the chosen reminder mode into mutable preferences.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Reminder mode, stored by name. */
internal fun MutablePreferences.applyReminderMode(mode: SettingsRepository.ReminderMode) {
    // Renaming an enum constant changes the string written here.
    this[SettingsRepository.Keys.REMINDER_MODE] = mode.name
}
