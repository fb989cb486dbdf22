/*
 * Stores the on/off choice kept under AFR_MATCH_RESOLUTION.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal fun MutablePreferences.setAfrMatchResolution(enabled: Boolean) {
    this[Keys.AFR_MATCH_RESOLUTION] = enabled
}
