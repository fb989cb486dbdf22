/*
 * Writes the held flag into the direct tune key of the preferences batch passed to invoke.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class DirectTuneSetter(
    private val enabled: Boolean,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.DIRECT_TUNE] = enabled
    }
}
