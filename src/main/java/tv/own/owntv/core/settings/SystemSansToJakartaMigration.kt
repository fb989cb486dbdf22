package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Re-maps the deprecated `"SYSTEM_SANS"` value in the
 * main/popup font family preferences to `"PLUS_JAKARTA_SANS"`.
 *
 * Runs **once**, gated by
 * [SettingsRepository.Keys.FONT_JAKARTA_MIGRATED].
 */
internal object SystemSansToJakartaMigration {
    suspend operator fun invoke(prefs: MutablePreferences) {
        if (prefs[SettingsRepository.Keys.FONT_JAKARTA_MIGRATED] == true) return
        for (key in listOf(
            SettingsRepository.Keys.MAIN_FONT_FAMILY,
            SettingsRepository.Keys.POPUP_FONT_FAMILY,
        )) {
            // Only the exact deprecated string is replaced. Null or any other family is left as
            // is.
            if (prefs[key] == "SYSTEM_SANS") {
                prefs[key] = "PLUS_JAKARTA_SANS"
            }
        }
        // Set even when neither key matched, so the scan never repeats.
        prefs[SettingsRepository.Keys.FONT_JAKARTA_MIGRATED] = true
    }
}
