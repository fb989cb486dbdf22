package tv.own.owntv.features.movies

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import org.json.JSONArray
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.metadata.MetadataCast
import tv.own.owntv.core.metadata.MetadataImages
import tv.own.owntv.features.live.LiveRailItem
import tv.own.owntv.features.shell.components.MediaDetailsUi
import tv.own.owntv.features.shell.components.VodTitleInfo
import tv.own.owntv.features.shell.components.cinematicQualityBadges
import tv.own.owntv.ui.format.localizedInteger

/**
 * Moves the rail focus row back to the remembered context category and clears it; when the
 * category is no longer in the rail, the rail itself takes focus.
 */
private fun restoreToContextCategory(
    ctx: MutableState<LiveKey?>,
    items: State<List<LiveRailItem>>,
    railFocusRow: MutableState<Int?>,
    railFocus: FocusRequester
) {
    val key = ctx.value
    // indexOfFirst returns -1 for a missing key, and takeIf turns that into null so the rail-focus
    // fallback below runs.
    val row = key?.let { k -> items.value.indexOfFirst { it.key == k }.takeIf { it >= 0 } }
    // The context is cleared on both paths, so each saved category is restored at most once.
    ctx.value = null
    // requestFocus can throw when the requester is not attached to a focusable node; that failure
    // is swallowed here.
    if (row != null) railFocusRow.value = row else runCatching { railFocus.requestFocus() }
}

/** metaLine - Build the compact metadata line (year · rating · duration) for a movie. */
@Composable
private fun metaLine(
    movie: MovieEntity,
    meta: MetadataCacheEntity? = null,
    tmdbWins: Boolean = false
): String = buildList {
    // Provider wins by default; TMDB only backfills fields the provider did not give.
    // tmdbWins prefers TMDB instead.
    val year = if (tmdbWins) (meta?.year ?: movie.year) else (movie.year ?: meta?.year)
    // A rating of 0.0 counts as absent, so a zero from one source falls through to the other.
    val rating = if (tmdbWins) {
        meta?.rating?.takeIf { it > 0.0 } ?: movie.rating?.takeIf { it > 0.0 }
    } else {
        movie.rating?.takeIf { it > 0.0 } ?: meta?.rating?.takeIf { it > 0.0 }
    }
    year?.let { add(it.localizedInteger(false)) }
    rating?.let { add(stringResource(R.string.content_rating, it)) }
    movie.durationSecs?.takeIf { it > 0 }?.let {
        // For example, 5400 seconds gives 1 hour 30 minutes, while 2700 seconds gives 0 hours and
        // uses the minutes-only string with 45.
        val hours = it / 3600
        val minutes = (it % 3600) / 60
        add(
            if (hours > 0) {
                stringResource(R.string.content_duration_hours, hours, minutes)
            } else {
                stringResource(R.string.content_duration_minutes, minutes)
            }
        )
    }
}.joinToString(stringResource(R.string.content_metadata_separator))

/** buildMovieDetails - Parse cached metadata JSON into the shared media details model. */
@Composable
private fun buildMovieDetails(
    movie: MovieEntity,
    meta: MetadataCacheEntity?,
    tmdbWins: Boolean
): MediaDetailsUi {
    val posterProvider = movie.posterUrl?.takeIf { it.isNotBlank() }
    val posterTmdb = MetadataImages.poster(meta?.posterPath)
    val poster = if (tmdbWins) posterTmdb ?: posterProvider else posterProvider ?: posterTmdb
    // The backdrop always prefers TMDB, whatever tmdbWins says.
    val backdrop = MetadataImages.backdrop(meta?.backdropPath)
        ?: movie.backdropUrl?.takeIf { it.isNotBlank() }
    val plot = if (tmdbWins) meta?.overview ?: movie.plot else movie.plot?.takeIf { it.isNotBlank() } ?: meta?.overview

    return MediaDetailsUi(
        title = movie.name,
        backdrop = backdrop,
        logo = MetadataImages.logo(meta?.logoPath),
        poster = poster, // Prefer the selected source, falling back to the other one.
        meta = metaLine(movie, meta, tmdbWins),
        genres = meta?.genresJson.jsonList(),
        plot = plot,
        cast = MetadataCast.parse(meta?.castJson)
    )
}

private fun String?.jsonList(): List<String> {
    // Null or blank input and JSON that fails to parse all give an empty list instead of throwing.
    if (isNullOrBlank()) return emptyList<String>()
    return runCatching {
        val array = JSONArray(this)
        // optString turns non-string entries into text, and blank entries are dropped.
        List(array.length()) { index -> array.optString(index) }.filter { it.isNotBlank() }
    }.getOrDefault(emptyList())
}

/**
 * movieTitleInfo - The title-stage info for a movie. TMDB wins the backdrop and logo; poster,
 * year, rating and plot prefer the provider value unless tmdbWins is set.
 */
internal fun movieTitleInfo(
    movie: MovieEntity,
    meta: MetadataCacheEntity?,
    tmdbWins: Boolean
): VodTitleInfo {
    // Blank provider strings count as missing so the TMDB value can fill in.
    val providerPlot = movie.plot?.takeIf { it.isNotBlank() }
    val providerPoster = movie.posterUrl?.takeIf { it.isNotBlank() }
    val tmdbPoster = MetadataImages.poster(meta?.posterPath)
    // Unlike the details model, this backdrop asks for the w1280 size.
    return VodTitleInfo(
        title = movie.name,
        logo = MetadataImages.logo(meta?.logoPath),
        backdrop = MetadataImages.backdrop(meta?.backdropPath, "w1280")
            ?: movie.backdropUrl?.takeIf { it.isNotBlank() },
        poster = if (tmdbWins) tmdbPoster ?: providerPoster else providerPoster ?: tmdbPoster,
        year = if (tmdbWins) meta?.year ?: movie.year else movie.year ?: meta?.year,
        genres = meta?.genresJson.jsonList(),
        durationSecs = movie.durationSecs?.takeIf { it > 0 },
        rating = if (tmdbWins) {
            meta?.rating?.takeIf { it > 0.0 } ?: movie.rating?.takeIf { it > 0.0 }
        } else {
            movie.rating?.takeIf { it > 0.0 } ?: meta?.rating?.takeIf { it > 0.0 }
        },
        qualityBadges = cinematicQualityBadges(movie.qualityRank, movie.advertisedCapabilities),
        plot = if (tmdbWins) meta?.overview ?: providerPlot else providerPlot ?: meta?.overview,
        cast = MetadataCast.parse(meta?.castJson)
    )
}
