/*
 * Stores the live preview audio flag unchanged under its key in a preferences edit.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal fun MutablePreferences.setLivePreviewAudio(enabled: Boolean) {
    this[Keys.LIVE_PREVIEW_AUDIO] = enabled
}
