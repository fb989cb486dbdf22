package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.theme.FontCustomization
import tv.own.owntv.core.theme.PopupFontScale
import tv.own.owntv.core.theme.PopupSizeScale
import tv.own.owntv.core.theme.UiFontScale

/**
 * Writes the whole typography block. Sizes are clamped to their scales'
 * ranges; font families are stored by enum name.
 */
internal fun applyFontCustomization(
    prefs: MutablePreferences,
    value: FontCustomization,
) {
    // Each size is clamped by its own scale, so the main font, popup font and popup size can each
    // have a different allowed range.
    prefs.set(SettingsRepository.Keys.FONT_SIZE_PCT, UiFontScale.clamp(value.sizePercent))
    prefs.set(SettingsRepository.Keys.POPUP_FONT_SIZE_PCT, PopupFontScale.clamp(value.popupFontSizePercent))
    prefs.set(SettingsRepository.Keys.POPUP_SIZE_PCT, PopupSizeScale.clamp(value.popupSizePercent))
    // Stored by enum name, so renaming a constant leaves earlier saved names unmatched.
    prefs.set(SettingsRepository.Keys.MAIN_FONT_FAMILY, value.mainFamily.name)
    prefs.set(SettingsRepository.Keys.POPUP_FONT_FAMILY, value.popupFamily.name)
}
