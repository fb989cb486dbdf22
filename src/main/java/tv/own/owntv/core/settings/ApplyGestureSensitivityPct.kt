/*
 * Saves gesture sensitivity clamped to 50..200; for example, 300 is stored as 200.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyGestureSensitivityPct(it: MutablePreferences, pct: Int) {
    it[SettingsRepository.Keys.GESTURE_SENSITIVITY_PCT] = pct.coerceIn(50, 200)
}
