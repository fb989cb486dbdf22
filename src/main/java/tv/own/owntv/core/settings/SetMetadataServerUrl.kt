package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Nastaví URL serveru metadat.
 * Bílé znaky na okrajích se odstraní.
 *
 * @param url Vstupní URL serveru
 */
internal suspend fun MutablePreferences.setMetadataServerUrl(url: String) {
    set(SettingsRepository.Keys.METADATA_SERVER_URL, url.trim())
}
