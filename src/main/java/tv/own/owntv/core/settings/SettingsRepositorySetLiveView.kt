/*
 * Stores the chosen live view in a preferences edit as the name string of its enum constant.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys
import tv.own.owntv.core.settings.SettingsRepository.LiveView

internal fun MutablePreferences.setLiveView(view: LiveView) {
    this[Keys.LIVE_VIEW] = view.name
}
