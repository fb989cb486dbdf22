/*
 * Stores the server URL with surrounding whitespace trimmed, so a blank URL is still written, as
 * an empty string.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetOpenSubtitlesServerUrlEdit(private val url: String) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[SettingsRepository.Keys.OPEN_SUBTITLES_SERVER_URL] = url.trim()
    }
}
