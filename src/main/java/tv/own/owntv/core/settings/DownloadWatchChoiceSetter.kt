/*
 * Stores the choice by its enum constant name, so renaming a constant changes the text that gets
 * written.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class DownloadWatchChoiceSetter(
    private val choice: SettingsRepository.DownloadWatchChoice,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.DOWNLOAD_WATCH_CHOICE] = choice.name
    }
}
