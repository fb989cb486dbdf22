/*
 * Sets or clears the subtitle font preference, saving a chosen font as its name string.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.theme.AppFontFamily

/** font null => remove la chiave. */
fun applySubtitleFont(prefs: MutablePreferences, font: AppFontFamily?) {
    // Clearing leaves no stored font value behind.
    if (font == null) prefs.remove(SettingsRepository.Keys.SUB_FONT)
    else prefs[SettingsRepository.Keys.SUB_FONT] = font.name
}
