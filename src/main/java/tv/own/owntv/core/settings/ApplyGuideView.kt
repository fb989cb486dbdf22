/*
 * Stores the chosen guide view as its enum constant's name string.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyGuideView(it: MutablePreferences, view: SettingsRepository.GuideView) {
    it[SettingsRepository.Keys.GUIDE_VIEW] = view.name
}
