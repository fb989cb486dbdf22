/*
 * Builds a paged movie stream from the current arguments and forwards its PagingData into the
 * collector.
 */
package tv.own.owntv.features.movies

import androidx.paging.Pager
import androidx.paging.PagingConfig
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<Any?>.`emitMovies`(
    model: MovieViewModel,
    pair: Pair<MovieViewModel.Args, MovieViewModel.CustState>,
) {
    // Only the args shape the pager; the customization state in the pair is not read here.
    val (args, _) = pair
    // The first load asks for 90 items, later loads 60, prefetching 30 from an edge and dropping
    // pages beyond 300.
    val moviesF = Pager(
        PagingConfig(pageSize = 60, prefetchDistance = 30, initialLoadSize = 90, maxSize = 300),
        pagingSourceFactory = PagingSourceFactory(model, args),
    ).flow
    emitAll(moviesF)
}
