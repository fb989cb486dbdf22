package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Nastaví jazyk metadat. Bílé znaky na okrajích se odstraní.
 *
 * @param code Kód jazyka
 */
internal suspend fun MutablePreferences.setMetadataLanguage(code: String) {
    set(SettingsRepository.Keys.METADATA_LANGUAGE, code.trim())
}
