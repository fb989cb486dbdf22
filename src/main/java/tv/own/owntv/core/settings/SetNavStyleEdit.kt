/*
 * Stores the chosen NavStyle under NAV_STYLE as its enum constant name, so reading it back means
 * matching that name.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetNavStyleEdit(private val style: SettingsRepository.NavStyle) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[SettingsRepository.Keys.NAV_STYLE] = style.name
    }
}
