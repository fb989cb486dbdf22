/*
 * Builds a new Paging pager for each incoming args and state pair. It wraps the pager's page
 * stream in SeriesFlow together with that state, args and view model, and forwards the result to
 * the collector.
 */
package tv.own.owntv.features.series

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class PagingTransform(private val viewModel: SeriesViewModel) :
    suspend (FlowCollector<PagingData<*>>, Pair<SeriesViewModel.Args, SeriesViewModel.CustState>) -> Unit {

    override suspend fun invoke(
        collector: FlowCollector<PagingData<*>>,
        value: Pair<SeriesViewModel.Args, SeriesViewModel.CustState>
    ) {
        val (args, state) = value
        // Each later load fetches 60 items and the first load fetches 90. A load starts when
        // access comes within 30 items of a loaded edge, and pages are dropped once more than 300
        // items are held.
        val pagerFlow = Pager(
            config = PagingConfig(
                pageSize = 60,
                prefetchDistance = 30,
                initialLoadSize = 90,
                maxSize = 300
            ),
            pagingSourceFactory = { viewModel.mainPagingSourceFactory(args) }
        ).flow
        collector.emitAll(SeriesFlow(pagerFlow, state, args, viewModel))
    }
}
