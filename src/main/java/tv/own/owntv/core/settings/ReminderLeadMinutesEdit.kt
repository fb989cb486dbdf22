package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Reminder lead time, in minutes. */
internal fun MutablePreferences.applyReminderLeadMinutes(minutes: Int) {
    // Written as given, with no check for zero or negative minutes.
    this[SettingsRepository.Keys.REMINDER_LEAD_MIN] = minutes
}
