/*
 * Stores the chosen NavLength under NAV_LENGTH as its enum constant name, so reading it back means
 * matching that name.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetNavLengthEdit(private val length: SettingsRepository.NavLength) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[SettingsRepository.Keys.NAV_LENGTH] = length.name
    }
}
