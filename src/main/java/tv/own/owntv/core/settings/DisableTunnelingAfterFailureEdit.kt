/*
 * Turns tunneled playback off and records that tunneling failed, both within the same preferences
 * edit.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal class DisableTunnelingAfterFailureEdit {
    suspend operator fun invoke(it: MutablePreferences) {
        it[Keys.TUNNELED_PLAYBACK] = false
        it[Keys.TUNNELING_FAILED] = true
    }
}
