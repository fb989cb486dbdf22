/*
 * Clears recent searches by removing their preference key outright, not by storing an empty
 * string.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal class ClearRecentSearchesEdit {
    suspend operator fun invoke(it: MutablePreferences) {
        it.remove(Keys.RECENT_SEARCHES)
    }
}
