/*
 * Stores the auto play next choice in preferences being edited.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyAutoPlayNext(enabled: Boolean) {
    this[SettingsRepository.Keys.AUTO_PLAY_NEXT] = enabled
}
