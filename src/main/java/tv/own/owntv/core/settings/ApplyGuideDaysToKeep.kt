/*
 * Saves the number of guide days to keep clamped to 1..14, so 0 becomes 1.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyGuideDaysToKeep(it: MutablePreferences, days: Int) {
    it[SettingsRepository.Keys.GUIDE_DAYS_TO_KEEP] = days.coerceIn(1, 14)
}
