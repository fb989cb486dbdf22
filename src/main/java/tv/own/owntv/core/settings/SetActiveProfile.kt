/*
 * Records the active profile id, replacing any earlier value.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal fun MutablePreferences.setActiveProfile(id: Long) {
    this[Keys.ACTIVE_PROFILE] = id
}
