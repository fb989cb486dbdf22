/*
 * Wraps a paging flow so that each collection passes every emitted PagingData through a
 * SeriesFlowCollector, which applies the customization state captured for these args.
 */
package tv.own.owntv.features.series

import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.SeriesEntity

class SeriesFlow(
    private val source: Flow<PagingData<SeriesEntity>>,
    private val cs: SeriesViewModel.CustState,
    private val args: SeriesViewModel.Args,
    private val model: SeriesViewModel,
) : Flow<PagingData<SeriesEntity>> {
    override suspend fun collect(collector: FlowCollector<PagingData<SeriesEntity>>) {
        // Each collect call builds its own wrapping collector around the downstream one.
        source.collect(
            SeriesFlowCollector(collector, cs, args, model)
        )
    }
}
