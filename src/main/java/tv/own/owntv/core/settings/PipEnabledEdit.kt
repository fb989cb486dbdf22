/*
 * Writes the picture-in-picture enabled flag into the preferences being edited, replacing any
 * earlier value.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Persist a [pipEnabled] toggle. */
internal fun MutablePreferences.setPipEnabledEdit(enabled: Boolean) {
    this[SettingsRepository.Keys.PIP_ENABLED] = enabled
}
