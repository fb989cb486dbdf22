/*
 * Writes the given NavSize name into NAV_WIDEN, or the repository's NAV_WIDEN_OFF value when size
 * is null.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetNavWidenEdit(private val size: SettingsRepository.NavSize?, private val repository: SettingsRepository) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        // A null size writes the off value rather than removing the key.
        prefs[SettingsRepository.Keys.NAV_WIDEN] = size?.name ?: repository.NAV_WIDEN_OFF
    }
}
