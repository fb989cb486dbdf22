/*
 * Writes the enabled flag into the NIGHT_MODE boolean preference whenever the edit is invoked.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetNightModeEdit(private val enabled: Boolean) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[SettingsRepository.Keys.NIGHT_MODE] = enabled
    }
}
