/*
 * Returns a DataStore edit storing the custom accent hex string with surrounding whitespace
 * trimmed.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun setCustomAccentEdit(hex: String): suspend (MutablePreferences) -> Unit =
    { it[SettingsRepository.Keys.ACCENT_CUSTOM] = hex.trim() }
