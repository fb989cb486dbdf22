/*
 * Saves the engine choice as its name string under Keys.LIVE_ENGINE, so renaming an
 * EnginePreference value changes what gets stored.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.player.EnginePreference
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal class SetLiveEnginePreference(
    private val preference: EnginePreference,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.LIVE_ENGINE] = preference.name
    }
}
