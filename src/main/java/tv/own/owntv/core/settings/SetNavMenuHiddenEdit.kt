/*
 * Replaces the NAV_MENU_HIDDEN string set with the given set when invoked on a mutable preferences
 * edit.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetNavMenuHiddenEdit(private val hidden: Set<String>) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        // An empty set removes the key instead of storing an empty set, so the key then reads as
        // absent.
        if (hidden.isEmpty()) prefs.remove(SettingsRepository.Keys.NAV_MENU_HIDDEN)
        else prefs[SettingsRepository.Keys.NAV_MENU_HIDDEN] = hidden
    }
}
