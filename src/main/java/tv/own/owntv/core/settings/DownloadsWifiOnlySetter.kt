/*
 * Writes the held flag under the downloads Wi-Fi only key of the preferences batch passed to
 * invoke.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class DownloadsWifiOnlySetter(
    private val enabled: Boolean,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.DOWNLOADS_WIFI_ONLY] = enabled
    }
}
