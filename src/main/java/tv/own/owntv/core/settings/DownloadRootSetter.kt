/*
 * Stores the given path under the download root key exactly as passed, with no trimming or checks.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class DownloadRootSetter(
    private val path: String,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.DOWNLOAD_ROOT] = path
    }
}
