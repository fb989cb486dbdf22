/*
 * Sets the auto frame rate prompted flag to true in preferences being edited.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyAutoFrameRatePrompted() {
    this[SettingsRepository.Keys.AUTO_FRAME_RATE_PROMPTED] = true
}
