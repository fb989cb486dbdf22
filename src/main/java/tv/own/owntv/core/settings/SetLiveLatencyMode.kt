/*
 * Stores the latency mode name and sets Keys.LIVE_LATENCY_RESET_416 to true in the same
 * MutablePreferences on every call.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal class SetLiveLatencyMode(
    private val name: String,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.LIVE_LATENCY_MODE] = name
        preferences[Keys.LIVE_LATENCY_RESET_416] = true
    }
}
