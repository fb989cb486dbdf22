/*
 * Stores the live preroll seconds in a preferences edit.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal fun MutablePreferences.setLivePrerollSecs(secs: Int) {
    // Clamped to 0..30, so 45 stores 30 and -5 stores 0.
    this[Keys.LIVE_PREROLL_SECS] = secs.coerceIn(0, 30)
}
