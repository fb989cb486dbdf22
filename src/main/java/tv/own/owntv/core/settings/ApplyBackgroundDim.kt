/*
 * Stores the background dim percent clamped to 0..90, so 95 becomes 90.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyBackgroundDim(pct: Int) {
    this[SettingsRepository.Keys.BG_DIM] = pct.coerceIn(0, 90)
}
