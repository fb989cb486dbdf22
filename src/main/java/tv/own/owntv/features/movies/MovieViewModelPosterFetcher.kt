/*
 * Adds cached posters for movies whose ids are not yet in the model's poster map, and asks
 * metadata only for those movies.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.CoroutineScope
import tv.own.owntv.core.database.entity.MovieEntity

class MovieViewModelPosterFetcher(
    private val scope: CoroutineScope,
    private val model: MovieViewModel,
) {
    suspend operator fun invoke(movies: List<MovieEntity>) {
        val missing = movies.filter { it.id !in model._cachedPosters.value }
        if (missing.isEmpty()) return
        // A failed lookup counts as no posters, so the map stays as it was.
        val posters = runCatching { model.metadata.cachedMoviePosters(missing) }.getOrElse { emptyMap() }
        if (posters.isEmpty()) return
        // Start over once the cache has grown past 500 entries
        val current = if (model._cachedPosters.value.size > 500) emptyMap() else model._cachedPosters.value
        model._cachedPosters.value = current + posters
    }
}
