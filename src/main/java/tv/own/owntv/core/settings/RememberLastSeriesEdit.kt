/*
 * Sets the remember-last-series boolean on mutable preferences, replacing any earlier value.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Remember last series. */
internal fun MutablePreferences.applyRememberLastSeries(enabled: Boolean) {
    this[SettingsRepository.Keys.REMEMBER_LAST_SERIES] = enabled
}
