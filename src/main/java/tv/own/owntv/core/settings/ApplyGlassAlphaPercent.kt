/*
 * Saves the glass alpha percentage clamped to 0..100, so -5 is stored as 0.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyGlassAlphaPercent(it: MutablePreferences, pct: Int) {
    it[SettingsRepository.Keys.GLASS_ALPHA] = pct.coerceIn(0, 100)
}
