/*
 * Writes the captured flag into the given MutablePreferences under Keys.HERO_PREVIEW, replacing
 * whatever value that key held before.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal class SetHeroPreviewEnabled(
    private val enabled: Boolean,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.HERO_PREVIEW] = enabled
    }
}
