/*
 * Applies phone stage defaults, with the given alpha percentage, to preferences through
 * SettingsRepository.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class ApplyPhoneStageDefaultsEdit(private val alphaPct: Int) {
    suspend operator fun invoke(it: MutablePreferences) {
        SettingsRepository.phoneStageDefaults(it, alphaPct)
    }
}
