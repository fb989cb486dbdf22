/*
 * Saves guide density clamped to 70..130 percent; for example, 150 is stored as 130.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyGuideDensityPct(it: MutablePreferences, pct: Int) {
    it[SettingsRepository.Keys.GUIDE_DENSITY_PCT] = pct.coerceIn(70, 130)
}
