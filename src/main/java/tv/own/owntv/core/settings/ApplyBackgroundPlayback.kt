/*
 * Stores the background playback choice in preferences being edited, replacing any earlier value.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyBackgroundPlayback(enabled: Boolean) {
    this[SettingsRepository.Keys.BACKGROUND_PLAYBACK] = enabled
}
