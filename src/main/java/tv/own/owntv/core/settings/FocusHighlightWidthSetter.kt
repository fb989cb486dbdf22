/*
 * Stores the highlight width in dp exactly as given, with no range check.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class FocusHighlightWidthSetter(
    private val dp: Int,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.FOCUS_HIGHLIGHT_WIDTH] = dp
    }
}
