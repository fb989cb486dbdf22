/*
 * Writes the captured channel id under Keys.LAST_LIVE_CHANNEL in the given MutablePreferences,
 * replacing any previously stored id.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal class SetLastLiveChannelId(
    private val id: Long,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.LAST_LIVE_CHANNEL] = id
    }
}
