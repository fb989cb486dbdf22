/*
 * Stores the guide show-empty flag as a plain boolean under its key.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyGuideShowEmpty(it: MutablePreferences, show: Boolean) {
    it[SettingsRepository.Keys.GUIDE_SHOW_EMPTY] = show
}
