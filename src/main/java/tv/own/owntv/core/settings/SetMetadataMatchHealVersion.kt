package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Zapíše verzi opravy párování metadat.
 *
 * @param version Ukládaná verze
 */
internal suspend fun MutablePreferences.setMetadataMatchHealVersion(version: Int) {
    set(SettingsRepository.Keys.METADATA_MATCH_HEAL_VERSION, version)
}
