package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Toggle the on-start update check. Usate da [SettingsRepository.setUpdateCheckOnStart]. */
internal suspend fun updateCheckOnStartEdit(
    prefs: MutablePreferences,
    value: Boolean,
) {
    // Stored as given; a Boolean has no out-of-range value to normalise.
    prefs[SettingsRepository.Keys.UPDATE_CHECK_ON_START] = value
}
