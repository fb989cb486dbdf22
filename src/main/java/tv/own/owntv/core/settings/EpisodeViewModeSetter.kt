/*
 * Stores the view mode by its enum constant name under the episode view mode key.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class EpisodeViewModeSetter(
    private val mode: SettingsRepository.VodViewMode,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.EPISODE_VIEW_MODE] = mode.name
    }
}
