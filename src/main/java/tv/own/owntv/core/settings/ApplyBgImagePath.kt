/*
 * Stores the background image path with surrounding whitespace trimmed, so " /a.png " becomes
 * "/a.png".
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyBgImagePath(path: String) {
    this[SettingsRepository.Keys.BG_IMAGE_PATH] = path.trim()
}
