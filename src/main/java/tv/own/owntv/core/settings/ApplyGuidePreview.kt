/*
 * Stores the guide preview flag as a plain boolean, with no other effect.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyGuidePreview(it: MutablePreferences, show: Boolean) {
    it[SettingsRepository.Keys.GUIDE_PREVIEW] = show
}
