/*
 * Saves the chosen SettingsRepository.LiveLayout as its name string under Keys.LIVE_LAYOUT, so the
 * stored text follows that value's name.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal class SetLiveLayout(
    private val layout: SettingsRepository.LiveLayout,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.LIVE_LAYOUT] = layout.name
    }
}
