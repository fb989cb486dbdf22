/*
 * Wraps a downstream collector so that each emitted PagingData passes through a visibility filter
 * and then a name override before it is forwarded.
 */
package tv.own.owntv.features.movies

import androidx.paging.PagingData
import androidx.paging.filter
import androidx.paging.map
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.MovieEntity

internal class MovieCustomizeCollector(
    private val collector: FlowCollector<PagingData<MovieEntity>>,
    private val cs: MovieViewModel.CustState,
    private val args: MovieViewModel.Args,
    private val model: MovieViewModel,
) : FlowCollector<PagingData<MovieEntity>> {
    override suspend fun emit(value: PagingData<MovieEntity>) {
        val data = value
        val cust = cs.cust
        val movedFrom = cust.movedFromOrigin
        // The filter-and-map stage is skipped only when hidden items, renamed items, hidden
        // categories and moved items are all empty. For example, a single renamed item is enough
        // to apply both stages.
        val mapped =
            if (cust.hiddenItems.isEmpty() && cust.itemNames.isEmpty() && cs.hiddenCats.isEmpty() && movedFrom.isEmpty()) {
                data
            } else {
                data
                    .filter(MovieVisibilityFilter(cust, cs, movedFrom, args, model))
                    .map(MovieNameOverride(cust))
            }
        collector.emit(mapped)
    }
}
