/*
 * Stores the live tune timeout seconds in a preferences edit.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal fun MutablePreferences.setLiveTuneTimeoutSecs(secs: Int) {
    // Clamped to 0..60, so 90 stores 60 and -1 stores 0.
    this[Keys.LIVE_TUNE_TIMEOUT_SECS] = secs.coerceIn(0, 60)
}
