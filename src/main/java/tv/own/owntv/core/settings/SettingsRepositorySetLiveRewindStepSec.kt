/*
 * Stores the live rewind step in seconds as given, with no range clamping applied.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal fun MutablePreferences.setLiveRewindStepSec(seconds: Int) {
    this[Keys.LIVE_REWIND_STEP_SEC] = seconds
}
