package tv.own.owntv.features.movies

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.filter
import androidx.paging.map
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

private suspend fun FlowCollector<Any?>.`emitMovies`(
    model: MovieViewModel,
    pair: Pair<MovieViewModel.Args, MovieViewModel.CustState>,
) {
    val (args, state) = pair
    // maxSize 300 holds five 60-item pages; Paging needs at least pageSize + 2 × prefetchDistance,
    // here 120.
    val moviesF = Pager(PagingConfig(pageSize = 60, prefetchDistance = 30, initialLoadSize = 90, maxSize = 300)) {
        moviesPagingSource(model, args)
    }.flow.map { paging ->
        val (_, sourceFilter) = state
        val containsQuery = args.containsQuery
        // The source filter applies only with a blank query and a positive source id.
        if (containsQuery.isNotBlank() || sourceFilter == null || sourceFilter <= 0L) {
            paging.map { it.toItem() }
        } else {
            paging.filter { it.sourceId == sourceFilter }.map { it.toItem() }
        }
    }
    emitAll(moviesF)
}
