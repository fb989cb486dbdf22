/*
 * Saves the metadata language, then clears the metadata cache.
 */
package tv.own.owntv.features.settings

import android.util.Log

internal suspend fun SettingsViewModel.setMetadataLanguageCache(code: String) {
    settings.setMetadataLanguage(code)
    // A failed wipe is only logged, so the saved language is kept.
    runCatching { metadataRepository.clearCacheForLanguageChange() }.onFailure { error ->
        Log.w("SettingsViewModel", "Metadata cache wipe after language change failed: ${error.message}")
    }
}
