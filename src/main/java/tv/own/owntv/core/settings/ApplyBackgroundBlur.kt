/*
 * Stores the background blur percent clamped to 0..100, so 150 becomes 100.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyBackgroundBlur(pct: Int) {
    this[SettingsRepository.Keys.BG_BLUR] = pct.coerceIn(0, 100)
}
