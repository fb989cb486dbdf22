/*
 * Writes the guide width toggle and both shares in one call; the shares are stored unclamped, even
 * when the toggle is off.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyGuideWidths(it: MutablePreferences, enabled: Boolean, shares: GuideWidthShares) {
    it[SettingsRepository.Keys.GUIDE_WIDTH_ON] = enabled
    it[SettingsRepository.Keys.GUIDE_WIDTH_CHANNELS] = shares.channels
    it[SettingsRepository.Keys.GUIDE_WIDTH_EPG] = shares.epg
}
