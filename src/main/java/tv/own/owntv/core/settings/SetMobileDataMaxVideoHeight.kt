package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Strop výšky videa v pixelech při mobilních datech. Povolené: jedna z
 * [SettingsRepository.mobileDataMaxVideoHeightChoices]; jiná hodnota je
 * vynulována na 0.
 */
internal suspend fun MutablePreferences.setMobileDataMaxVideoHeight(height: Int, repository: SettingsRepository) {
    val key = SettingsRepository.Keys.MOBILE_DATA_MAX_VIDEO_HEIGHT
    // A height not listed in mobileDataMaxVideoHeightChoices is stored as 0 rather than kept or
    // rounded.
    val value = if (repository.mobileDataMaxVideoHeightChoices.contains(height)) height else 0
    set(key, value)
}
