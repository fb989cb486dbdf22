/*
 * Stores the measured stream stats flag unchanged under its key in a preferences edit.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal fun MutablePreferences.setMeasuredStreamStats(enabled: Boolean) {
    this[Keys.MEASURED_STREAM_STATS] = enabled
}
