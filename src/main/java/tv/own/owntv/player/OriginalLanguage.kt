package tv.own.owntv.player

import org.koin.core.Koin
import tv.own.owntv.core.database.dao.MetadataDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.dao.UserDataKeyDao
import tv.own.owntv.core.metadata.MetadataRepository
import tv.own.owntv.core.player.enginePinKey
import tv.own.owntv.core.player.mediaTypeOfPinKey
import tv.own.owntv.core.player.sourceIdOfPinKey
import tv.own.owntv.core.settings.SettingsRepository

/**
 * The original language of the title an item plays (the metadata service's `original_language`, an ISO 639-1 code),
 * by the item's engine pin key (`sourceId:MOVIE:ref` or `sourceId:EPISODE:ref`, see [enginePinKey]): the movie or the
 * episode's series, its metadata key ([MetadataRepository.movieKey], [MetadataRepository.seriesKey]) and its match.
 * Null for other items and for a title never matched. The parts are looked up on each call, so the player is built
 * without them.
 */
class OriginalLanguage(private val koin: Koin) {
    suspend fun of(pinKey: String): String? {
        val sourceId = sourceIdOfPinKey(pinKey)
        val ref = pinKey.substringAfter(':').substringAfter(':')
        val keys = koin.get<UserDataKeyDao>()
        val key = when (mediaTypeOfPinKey(pinKey)) {
            "MOVIE" -> keys.movieId(sourceId, ref)?.let { koin.get<MovieDao>().getById(it) }?.let(MetadataRepository::movieKey)
            "EPISODE" -> keys.episodeId(sourceId, ref)?.let { koin.get<SeriesDao>().getEpisodeById(it) }
                ?.let { koin.get<SeriesDao>().getSeriesById(it.seriesId) }?.let(MetadataRepository::seriesKey)
            else -> null
        } ?: return null
        val tmdbId = koin.get<MetadataDao>().match(key)?.tmdbId ?: return null
        val config = koin.get<SettingsRepository>().metadataConfig()
        val details = koin.get<MetadataRepository>().request(config, "3/${key.substringBefore(':')}/$tmdbId", emptyMap())
        return details.optString("original_language").ifBlank { null }
    }
}
