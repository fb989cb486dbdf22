/*
 * Writes the captured category key string under Keys.LAST_SERIES_CATEGORY in the given
 * MutablePreferences, replacing the previously stored one.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal class SetLastSeriesCategory(
    private val key: String,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.LAST_SERIES_CATEGORY] = key
    }
}
