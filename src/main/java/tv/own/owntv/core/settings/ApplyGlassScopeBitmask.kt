/*
 * Stores the glass scope bitmask exactly as given, with no clamping or masking.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyGlassScopeBitmask(it: MutablePreferences, bits: Int) {
    it[SettingsRepository.Keys.GLASS_SCOPE] = bits
}
