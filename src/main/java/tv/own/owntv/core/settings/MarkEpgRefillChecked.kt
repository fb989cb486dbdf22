package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Marks the EPG refill check as done.
 */
internal fun markEpgRefillChecked(prefs: MutablePreferences) {
    // Sets the flag to true; this function never clears it.
    prefs[SettingsRepository.Keys.EPG_REFILL_CHECKED] = true
}
