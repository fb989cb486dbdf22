/*
 * Removes the RESTORE_IN_PROGRESS marker from preferences; removing an absent key leaves
 * preferences unchanged.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal class ClearRestoreMarkerEdit {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs.remove(Keys.RESTORE_IN_PROGRESS)
    }
}
