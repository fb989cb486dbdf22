package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

/**
 * Switching off is always stored; switching on depends on the panel state read from these same
 * preferences.
 */
internal fun MutablePreferences.setLivePreviewEnabled(
    enabled: Boolean,
    repository: SettingsRepository,
) {
    // Turning the preview on is ignored while its panel is hidden
    if (!enabled || !repository.livePreviewPanelHidden(this)) {
        this[Keys.LIVE_PREVIEW] = enabled
    }
}
