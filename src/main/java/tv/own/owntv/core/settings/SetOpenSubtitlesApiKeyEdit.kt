/*
 * Stores the API key with surrounding whitespace trimmed, so a blank key is still written, as an
 * empty string.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetOpenSubtitlesApiKeyEdit(private val key: String) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[SettingsRepository.Keys.OPEN_SUBTITLES_API_KEY] = key.trim()
    }
}
