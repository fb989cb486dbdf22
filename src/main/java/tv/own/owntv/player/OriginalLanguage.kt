package tv.own.owntv.player

import org.koin.core.Koin
import tv.own.owntv.core.database.dao.MetadataDao
import tv.own.owntv.core.metadata.MetadataRepository
import tv.own.owntv.core.settings.SettingsRepository

/**
 * The original language of a title (the metadata service's `original_language`, an ISO 639-1 code), by the
 * title's metadata key (`movie:…` or `tv:…`, see [MetadataRepository.movieKey]). Null when the title was never
 * matched. The metadata parts are looked up on each call, so the player is built without them.
 */
class OriginalLanguage(private val koin: Koin) {
    suspend fun of(key: String): String? {
        val tmdbId = koin.get<MetadataDao>().match(key)?.tmdbId ?: return null
        val config = koin.get<SettingsRepository>().metadataConfig()
        val details = koin.get<MetadataRepository>().request(config, "3/${key.substringBefore(':')}/$tmdbId", emptyMap())
        return details.optString("original_language").ifBlank { null }
    }
}
