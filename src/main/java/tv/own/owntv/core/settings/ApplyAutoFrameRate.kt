/*
 * Writes the auto frame rate choice into preferences being edited, and sets both reset flags to
 * true on every call.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyAutoFrameRate(enabled: Boolean) {
    this[SettingsRepository.Keys.AUTO_FRAME_RATE] = enabled
    this[SettingsRepository.Keys.AUTO_FRAME_RATE_RESET_416] = true
    this[SettingsRepository.Keys.AUTO_FRAME_RATE_RESET_PRE12] = true
    // Disabling leaves any stored prompted flag unchanged.
    if (enabled) this[SettingsRepository.Keys.AUTO_FRAME_RATE_PROMPTED] = true
}
