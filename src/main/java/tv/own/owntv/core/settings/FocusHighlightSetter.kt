/*
 * Stores the highlight colour text with surrounding whitespace trimmed; its format is not checked
 * here.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class FocusHighlightSetter(
    private val hex: String,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.FOCUS_HIGHLIGHT] = hex.trim()
    }
}
