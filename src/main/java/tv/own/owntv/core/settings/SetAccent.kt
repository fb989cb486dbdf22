/*
 * Selects one of the named accent colors.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys
import tv.own.owntv.core.theme.AccentColor

internal fun MutablePreferences.setAccent(accent: AccentColor) {
    this[Keys.ACCENT] = accent.name
    // The custom accent is blanked whenever a named accent is chosen.
    this[Keys.ACCENT_CUSTOM] = ""
}
