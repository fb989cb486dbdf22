/*
 * Stores the seek step with no range check, so zero or negative seconds are written as given.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Seek step in seconds. */
internal fun MutablePreferences.applySeekStepSec(seconds: Int) {
    this[SettingsRepository.Keys.SEEK_STEP_SEC] = seconds
}
