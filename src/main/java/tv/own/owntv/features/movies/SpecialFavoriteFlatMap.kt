/*
 * Emits the profile's favorite movie ids from the favorite DAO, wrapped by MovieIdSetFlow, into
 * this collector.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.emitAll

import tv.own.owntv.core.model.MediaType

suspend fun kotlinx.coroutines.flow.FlowCollector<Set<Long>>.specialFavoriteFlatMap(
    source: MovieViewModel.Ctx,
    model: MovieViewModel,
) {
    emitAll(MovieIdSetFlow(model.favoriteDao.observeFavoriteIds(source.profileId, MediaType.MOVIE)))
}
