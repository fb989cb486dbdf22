/*
 * Writes the constructor's millisecond Int unchanged into the NAV_HIDE_AFTER_MS preference
 * whenever the edit is invoked.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetNavHideAfterMsEdit(private val ms: Int) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[SettingsRepository.Keys.NAV_HIDE_AFTER_MS] = ms
    }
}
