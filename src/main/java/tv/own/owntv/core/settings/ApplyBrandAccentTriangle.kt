/*
 * Stores the brand accent triangle toggle in preferences being edited.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyBrandAccentTriangle(on: Boolean) {
    this[SettingsRepository.Keys.BRAND_ACCENT_TRIANGLE] = on
}
