/*
 * Stores the background accent light toggle in preferences being edited.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyBackgroundAccentLight(on: Boolean) {
    this[SettingsRepository.Keys.BG_ACCENT_LIGHT] = on
}
