/*
 * Stores the given flag under the live left/right rewinds key of a preferences edit.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal fun MutablePreferences.setLiveLeftRightRewinds(enabled: Boolean) {
    this[Keys.LIVE_LEFT_RIGHT_REWINDS] = enabled
}
