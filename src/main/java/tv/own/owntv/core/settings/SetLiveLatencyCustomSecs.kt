/*
 * Stores the custom latency in seconds under Keys.LIVE_LATENCY_CUSTOM_SECS, passing it through
 * LiveBuffer.clampCustom first rather than writing it raw.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal class SetLiveLatencyCustomSecs(
    private val secs: Int,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.LIVE_LATENCY_CUSTOM_SECS] = LiveBuffer.clampCustom(secs)
    }
}
