package tv.own.owntv.core.metadata

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject
import tv.own.owntv.core.database.dao.MetadataDao
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.MetadataMatchEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.network.HttpClient
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.panel.PanelAppAccess

/**
 * Posters, backdrops, plots, ratings, genres and cast of movies and series from the metadata service (shaped like
 * TMDB v3), cached in the database. A title is matched once by its name and year; the match and the cached details
 * share the title's key (`movie:<title>|<year>`, `tv:<title>|<year>`), and an episode's details sit under its
 * series' key with `#<season>x<episode>`.
 */
class MetadataRepository(
    private val dao: MetadataDao,
    private val settings: SettingsRepository,
    private val http: HttpClient,
    private val clientId: OwnTVClientId,
) {
    /** The cached metadata of [movie]; fetched in the background when the mode asks for it and none is cached. */
    fun observeMovie(movie: MovieEntity): Flow<MetadataCacheEntity?> = channelFlow {
        val key = movieKey(movie)
        launch { runCatching { ensure(MOVIE, key, movieTitle(movie), movie.parsedYear ?: movie.year, false) } }
        dao.observeCache(key).collect { send(it) }
    }

    /** [movie]'s metadata, matched and fetched first when the mode asks for it; the cache alone when the service fails. */
    suspend fun details(movie: MovieEntity): MetadataCacheEntity? {
        val key = movieKey(movie)
        runCatching { ensure(MOVIE, key, movieTitle(movie), movie.parsedYear ?: movie.year, false) }
        return dao.caches(listOf(key)).firstOrNull()
    }

    /** [series]' metadata, as [details] of a movie. */
    suspend fun details(series: SeriesEntity): MetadataCacheEntity? {
        val key = seriesKey(series)
        runCatching { ensure(SERIES, key, seriesTitle(series), series.parsedYear ?: series.year, false) }
        return dao.caches(listOf(key)).firstOrNull()
    }

    /** Fetches [movie]'s details again, keeping its match. */
    suspend fun refetchMovie(movie: MovieEntity) {
        ensure(MOVIE, movieKey(movie), movieTitle(movie), movie.parsedYear ?: movie.year, true)
    }

    /** Matches [movie] to the service's title found for [title] and [year]; nothing changes when none is found. */
    suspend fun setMovieName(movie: MovieEntity, title: String, year: Int?) {
        val config = settings.metadataConfig()
        val id = search(config, MOVIE, title.trim(), year) ?: return
        store(config, MOVIE, movieKey(movie), id)
    }

    /** Drops [movie]'s match and cache, then matches it again by its own name. */
    suspend fun clearMovieName(movie: MovieEntity) {
        val key = movieKey(movie)
        dao.deleteMatch(key)
        dao.deleteCache(key)
        ensure(MOVIE, key, movieTitle(movie), movie.parsedYear ?: movie.year, false)
    }

    /** The cached poster URL of each of [movies] that has one, by movie id. */
    suspend fun cachedMoviePosters(movies: List<MovieEntity>): Map<Long, String> =
        cachedPosters(movies.associate { it.id to movieKey(it) })

    /** The cached poster URL of each of [series] that has one, by series id. */
    suspend fun cachedSeriesPosters(series: List<SeriesEntity>): Map<Long, String> =
        cachedPosters(series.associate { it.id to seriesKey(it) })

    /** The cached metadata of [episodes] of [series], by episode id. */
    suspend fun cachedSeasonEpisodes(series: SeriesEntity, episodes: List<EpisodeEntity>): Map<Long, MetadataCacheEntity> {
        val keys = episodes.associate { it.id to episodeKey(seriesKey(series), it.seasonNumber, it.episodeNumber) }
        val byKey = dao.caches(keys.values.toList()).associateBy { it.key }
        return keys.mapNotNull { (id, key) -> byKey[key]?.let { id to it } }.toMap()
    }

    /** Matches [series] if needed, fetches the seasons of [episodes] and returns their metadata, by episode id. */
    suspend fun resolveSeasonEpisodes(series: SeriesEntity, episodes: List<EpisodeEntity>): Map<Long, MetadataCacheEntity> {
        val key = seriesKey(series)
        val config = settings.metadataConfig()
        if (!config.mode.enrich) return cachedSeasonEpisodes(series, episodes)
        ensure(SERIES, key, seriesTitle(series), series.parsedYear ?: series.year, false)
        val tmdbId = dao.match(key)?.tmdbId ?: return cachedSeasonEpisodes(series, episodes)
        for (season in episodes.map { it.seasonNumber }.distinct()) {
            val found = seasonEpisodes(config, tmdbId, season)
            dao.upsertCaches(found.map { ep ->
                MetadataCacheEntity(
                    key = episodeKey(key, ep.seasonNumber, ep.episodeNumber),
                    backdropPath = ep.details.stillPath,
                    overview = ep.details.overview,
                    year = ep.details.airDate?.take(4)?.toIntOrNull(),
                    rating = ep.details.rating,
                )
            })
        }
        return cachedSeasonEpisodes(series, episodes)
    }

    /** Drops the cached details (they are in the old language); matches stay. */
    suspend fun clearCacheForLanguageChange() = dao.clearCache()

    // ---- the service ----

    /** Matches [key] by [title] and [year] unless matched, and fetches its details unless cached or [force]d. */
    internal suspend fun ensure(type: String, key: String, title: String, year: Int?, force: Boolean) {
        val config = settings.metadataConfig()
        if (!config.mode.enrich) return
        if (!force && dao.caches(listOf(key)).isNotEmpty()) return
        val id = dao.match(key)?.tmdbId ?: search(config, type, title, year) ?: return
        store(config, type, key, id)
    }

    private suspend fun store(config: MetadataConfig, type: String, key: String, tmdbId: Long) {
        val details = request(config, "3/$type/$tmdbId", mapOf("append_to_response" to "credits,images,videos"))
        dao.upsertMatch(MetadataMatchEntity(key, tmdbId))
        dao.upsertCaches(listOf(details.toCache(key)))
    }

    private suspend fun search(config: MetadataConfig, type: String, title: String, year: Int?): Long? {
        if (title.isBlank()) return null
        val yearParam = if (type == MOVIE) "year" else "first_air_date_year"
        val results = request(config, "3/search/$type", mapOf("query" to title, yearParam to year?.toString()))
            .optJSONArray("results") ?: JSONArray()
        return bestMatch((0 until results.length()).map { results.getJSONObject(it) }, title, year)
    }

    private suspend fun seasonEpisodes(config: MetadataConfig, tmdbId: Long, season: Int): List<SeasonEpisode> {
        val episodes = request(config, "3/tv/$tmdbId/season/$season", emptyMap()).optJSONArray("episodes") ?: JSONArray()
        return (0 until episodes.length()).map { i ->
            val e = episodes.getJSONObject(i)
            SeasonEpisode(
                seasonNumber = e.optInt("season_number", season),
                episodeNumber = e.optInt("episode_number"),
                details = EpisodeDetails(
                    name = e.text("name"),
                    overview = e.text("overview"),
                    stillPath = e.text("still_path"),
                    airDate = e.text("air_date"),
                    rating = e.optDouble("vote_average").takeIf { !it.isNaN() },
                ),
            )
        }
    }

    /** GETs [path] from the service with the language and the tier's key; the image base follows the address. */
    internal suspend fun request(config: MetadataConfig, path: String, params: Map<String, String?>): JSONObject {
        MetadataImages.base = config.baseUrl + "t/p/"
        val url = (config.baseUrl + path).toHttpUrl().newBuilder().apply {
            params.forEach { (name, value) -> if (value != null) addQueryParameter(name, value) }
            addQueryParameter("language", config.language)
            if (config.tier == MetadataConfig.Tier.OWN_KEY) addQueryParameter("api_key", config.apiKey)
        }.build().toString()
        val headers = buildMap {
            put("x-owntv-client", clientId.get())
            if (config.tier == MetadataConfig.Tier.SHARED) put("x-owntv-key", PanelAppAccess.KEY)
        }
        return JSONObject(http.get(url, headers))
    }

    private suspend fun cachedPosters(keys: Map<Long, String>): Map<Long, String> {
        if (keys.isEmpty()) return emptyMap()
        val byKey = dao.caches(keys.values.distinct()).associateBy { it.key }
        return keys.mapNotNull { (id, key) -> MetadataImages.poster(byKey[key]?.posterPath)?.let { id to it } }.toMap()
    }

    companion object {
        const val MOVIE = "movie"
        const val SERIES = "tv"

        fun movieKey(movie: MovieEntity): String = titleKey(MOVIE, movieTitle(movie), movie.parsedYear ?: movie.year)
        fun seriesKey(series: SeriesEntity): String =
            titleKey(SERIES, seriesTitle(series), series.parsedYear ?: series.year)

        private fun movieTitle(movie: MovieEntity) = movie.canonicalTitle.ifBlank { movie.name }
        private fun seriesTitle(series: SeriesEntity) = series.canonicalTitle.ifBlank { series.name }
        private fun titleKey(type: String, title: String, year: Int?) = "$type:${title.trim().lowercase()}|${year ?: ""}"
        private fun episodeKey(seriesKey: String, season: Int, episode: Int) = "$seriesKey#${season}x$episode"

        /**
         * The search result that fits [title] and [year] best: the same title (case aside) counts two, the same
         * year two and a year one off one; among equals the service's order stands. Null when there is none.
         */
        internal fun bestMatch(results: List<JSONObject>, title: String, year: Int?): Long? =
            results.maxByOrNull { r ->
                val name = r.text("title") ?: r.text("name")
                val released = (r.text("release_date") ?: r.text("first_air_date"))?.take(4)?.toIntOrNull()
                val titleScore = if (name.equals(title.trim(), ignoreCase = true)) 2 else 0
                val yearScore = when {
                    year == null || released == null -> 0
                    released == year -> 2
                    kotlin.math.abs(released - year) == 1 -> 1
                    else -> 0
                }
                titleScore + yearScore
            }?.optLong("id")

        private fun JSONObject.text(name: String): String? =
            optString(name).takeIf { has(name) && !isNull(name) && it.isNotBlank() }

        /** The details reply's first YouTube trailer, by its video key. */
        internal fun JSONObject.trailerKey(): String? = optJSONObject("videos")?.optJSONArray("results")?.let { videos ->
            (0 until videos.length()).map { videos.getJSONObject(it) }
                .firstOrNull { it.optString("site") == "YouTube" && it.optString("type") == "Trailer" }?.optString("key")
        }

        /** The details reply as a cache row: images, overview, year, rating, genre names, the cast as sent and the trailer. */
        internal fun JSONObject.toCache(key: String): MetadataCacheEntity {
            val genres = optJSONArray("genres") ?: JSONArray()
            val logos = optJSONObject("images")?.optJSONArray("logos")
            return MetadataCacheEntity(
                key = key,
                posterPath = text("poster_path"),
                backdropPath = text("backdrop_path"),
                logoPath = logos?.optJSONObject(0)?.text("file_path"),
                overview = text("overview"),
                year = (text("release_date") ?: text("first_air_date"))?.take(4)?.toIntOrNull(),
                rating = optDouble("vote_average").takeIf { !it.isNaN() },
                genresJson = JSONArray((0 until genres.length()).mapNotNull { genres.optJSONObject(it)?.text("name") })
                    .toString(),
                castJson = optJSONObject("credits")?.optJSONArray("cast")?.toString(),
                trailerKey = trailerKey(),
            )
        }
    }
}
