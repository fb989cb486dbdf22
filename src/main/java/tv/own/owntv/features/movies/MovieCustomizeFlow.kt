/*
 * Flow whose collect gathers the wrapped PagingData flow through a MovieCustomizeCollector, so
 * every collector receives pages customized with the same state, args and view model.
 */
package tv.own.owntv.features.movies

import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.MovieEntity

internal class MovieCustomizeFlow(
    private val flow: Flow<PagingData<MovieEntity>>,
    private val cs: MovieViewModel.CustState,
    private val args: MovieViewModel.Args,
    private val model: MovieViewModel,
) : Flow<PagingData<MovieEntity>> {
    override suspend fun collect(collector: FlowCollector<PagingData<MovieEntity>>) {
        flow.collect(MovieCustomizeCollector(collector, cs, args, model))
    }
}
