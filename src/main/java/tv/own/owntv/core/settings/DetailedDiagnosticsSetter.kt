/*
 * Writes the held flag into the detailed diagnostics key of the preferences batch passed to
 * invoke.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class DetailedDiagnosticsSetter(
    private val enabled: Boolean,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.DETAILED_DIAGNOSTICS] = enabled
    }
}
