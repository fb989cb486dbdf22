/*
 * Writes the picture-in-picture snap flag into the preferences being edited, replacing any earlier
 * value.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Persist a [pipSnap] toggle. */
internal fun MutablePreferences.setPipSnapEdit(enabled: Boolean) {
    this[SettingsRepository.Keys.PIP_SNAP] = enabled
}
