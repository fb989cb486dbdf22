package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

import tv.own.owntv.core.metadata.MetadataMode

/**
 * Nastaví režim metadat a zároveň uloží boolean `METADATA_ENABLED`
 * odvozený z [MetadataMode.enrich].
 *
 * @param mode Cílový režim metadat
 */
internal suspend fun MutablePreferences.setMetadataMode(mode: MetadataMode) {
    set(SettingsRepository.Keys.METADATA_MODE, mode.name)
    set(SettingsRepository.Keys.METADATA_ENABLED, mode.enrich)
}
