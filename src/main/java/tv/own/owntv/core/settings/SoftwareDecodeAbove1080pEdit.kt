/*
 * Sets the flag that prefers software decoding above 1080p in mutable preferences, overwriting any
 * prior value.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Prefer software decode above 1080p. */
internal fun MutablePreferences.applySoftwareDecodeAbove1080p(enabled: Boolean) {
    this[SettingsRepository.Keys.SOFTWARE_DECODE_ABOVE_1080P] = enabled
}
