package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.theme.BackgroundStyle

/**
 * Accent light is cleared even when the same style is chosen again.
 */
internal fun MutablePreferences.applyBackgroundStyle(style: BackgroundStyle) {
    this[SettingsRepository.Keys.BG_STYLE] = style.name
    // Default the look to SOFT when PICTURE is chosen and no look is stored yet.
    if (style == BackgroundStyle.PICTURE && this[SettingsRepository.Keys.BG_LOOK] == null) {
        // An existing look is kept, so choosing PICTURE again never resets it.
        this[SettingsRepository.Keys.BG_LOOK] = "SOFT"
    }
    // Clear any stored accent-light choice on a style change.
    remove(SettingsRepository.Keys.BG_ACCENT_LIGHT)
}
