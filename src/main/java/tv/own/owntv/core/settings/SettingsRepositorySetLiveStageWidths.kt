/*
 * Saves the live stage layout in one preferences edit: an enabled flag plus the sheet, list and
 * preview widths, each under its own key.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal fun MutablePreferences.setLiveStageWidths(
    enabled: Boolean,
    widths: LiveStageWidths,
) {
    this[Keys.PANEL_W_LIVE_ON] = enabled
    this[Keys.LIVE_STAGE_SHEET] = widths.sheet
    this[Keys.LIVE_STAGE_LIST] = widths.list
    this[Keys.LIVE_STAGE_PREVIEW] = widths.preview
    // A zero-width preview panel also switches the preview off
    if (enabled && widths.preview == 0) {
        // This runs only when the layout is enabled, so a disabled layout leaves the preview flag
        // as it was.
        this[Keys.LIVE_PREVIEW] = false
    }
}
