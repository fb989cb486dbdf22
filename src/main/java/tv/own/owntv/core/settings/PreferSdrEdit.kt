/*
 * Writes the prefer-SDR flag into the preferences being edited, replacing any earlier value.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Persist the [preferSdr] toggle. */
internal fun MutablePreferences.setPreferSdrEdit(enabled: Boolean) {
    this[SettingsRepository.Keys.PREFER_SDR] = enabled
}
