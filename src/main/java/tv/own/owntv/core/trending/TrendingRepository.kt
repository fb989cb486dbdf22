package tv.own.owntv.core.trending

import org.json.JSONObject
import tv.own.owntv.core.catalog.ProviderCatalogMetadataParser
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.dao.TrendingDao
import tv.own.owntv.core.database.entity.TrendingItemEntity
import tv.own.owntv.core.metadata.MetadataRepository
import tv.own.owntv.core.metadata.MetadataRepository.Companion.trailerKey
import tv.own.owntv.core.metadata.TrendingCandidate
import tv.own.owntv.core.metadata.TrendingFeedPage
import tv.own.owntv.core.settings.SettingsRepository

/**
 * The trending row: the metadata service's trending titles of the week, merged with what the providers offer.
 * [refresh] (run by the trending worker) reads the trending pages, finds each title among the playlists' movies
 * and series by its title signature and year, and publishes the matches, every version of a title with it; with
 * fewer than [MINIMUM_MATCHES] titles matched, or when the service fails, the list before stays.
 */
class TrendingRepository(
    private val metadata: MetadataRepository,
    private val settings: SettingsRepository,
    private val movieDao: MovieDao,
    private val seriesDao: SeriesDao,
    private val trendingDao: TrendingDao,
) {
    suspend fun refresh(): TrendingAvailability {
        val config = settings.metadataConfig()
        if (!config.mode.enrich) return TrendingAvailability.MetadataDisabled
        val shown = trendingDao.all().map { it.trendingRank }.distinct().size
        val rows = runCatching {
            val pages = mutableListOf<TrendingFeedPage>()
            var page = 1
            var seen = 0
            do {
                val reply = metadata.request(config, "3/trending/all/week", mapOf("page" to page.toString()))
                val results = reply.optJSONArray("results")
                val candidates = (0 until (results?.length() ?: 0)).mapNotNull { i ->
                    val r = results!!.getJSONObject(i)
                    r.optString("media_type").takeIf { it == MOVIE || it == SERIES }
                        ?.let { TrendingCandidate(seen + i + 1, it, r.optLong("id")) }
                }
                pages += TrendingFeedPage(page, reply.optInt("total_pages", 1), candidates)
                seen += results?.length() ?: 0
            } while (page++ < minOf(pages.last().totalPages, MAX_PAGES))
            TrendingFeedPage.merge(pages).flatMap { candidate ->
                val details = metadata.request(config, "3/${candidate.type}/${candidate.tmdbId}", mapOf("append_to_response" to "videos"))
                matches(candidate, details)
            }
        }.getOrElse {
            return if (shown > 0) TrendingAvailability.Showing(shown, refreshFailed = true) else TrendingAvailability.Failed
        }
        val matched = rows.map { it.trendingRank }.distinct().size
        if (matched < MINIMUM_MATCHES) return TrendingAvailability.BelowThreshold(matched)
        trendingDao.replaceAll(rows)
        return TrendingAvailability.Showing(matched)
    }

    /** The playlists' versions of [candidate]: the same title signature, and the same year give or take one. */
    private suspend fun matches(candidate: TrendingCandidate, details: JSONObject): List<TrendingItemEntity> {
        val title = details.optString(if (candidate.type == MOVIE) "title" else "name")
        val year = details.optString(if (candidate.type == MOVIE) "release_date" else "first_air_date").take(4).toIntOrNull()
        val signature = ProviderCatalogMetadataParser.parse(title, null).titleSignature
        if (title.isBlank() || signature.isEmpty()) return emptyList()
        val versions = if (candidate.type == MOVIE) {
            movieDao.byTitleSignature(signature).map { Version(it.id, it.sourceId, it.parsedYear ?: it.year, it.canonicalTitle.ifBlank { it.name }, it.qualityRank) }
        } else {
            seriesDao.byTitleSignature(signature).map { Version(it.id, it.sourceId, it.parsedYear ?: it.year, it.canonicalTitle.ifBlank { it.name }, it.qualityRank) }
        }.filter { yearsAgree(it.year, year) }
        val trailer = details.trailerKey()
        return versions.mapIndexed { position, v ->
            TrendingItemEntity(
                contentType = if (candidate.type == MOVIE) TrendingItemEntity.MOVIE else TrendingItemEntity.SERIES,
                contentId = v.id,
                sourceId = v.sourceId,
                tmdbId = candidate.tmdbId,
                trendingRank = candidate.trendingRank,
                position = position,
                localizedTitle = title,
                canonicalTitle = v.title,
                backdropPath = details.optString("backdrop_path").takeIf { it.isNotBlank() && it != "null" },
                trailerKey = trailer,
                advertisedQuality = AdvertisedQuality.fromRank(v.qualityRank).name,
            )
        }
    }

    private class Version(val id: Long, val sourceId: Long, val year: Int?, val title: String, val qualityRank: Int)

    companion object {
        private const val MOVIE = "movie"
        private const val SERIES = "tv"
        /** Pages of the trending list read at most. */
        const val MAX_PAGES = 3
        /** Fewer matched titles than this are not published. */
        const val MINIMUM_MATCHES = 3

        /** A year missing on either side agrees; otherwise they may differ by one (release dates vary by country). */
        fun yearsAgree(provider: Int?, service: Int?): Boolean =
            provider == null || service == null || kotlin.math.abs(provider - service) <= 1
    }
}
