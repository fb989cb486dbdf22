package tv.own.owntv.features.series

import androidx.paging.PagingData
import androidx.paging.filter
import androidx.paging.map
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.SeriesEntity

/**
 * Applies the section customizations (hidden items and categories, moved
 * items, custom names) to each emitted page data before forwarding it.
 */
internal class SeriesFlowCollector(
    private val collector: FlowCollector<PagingData<SeriesEntity>>,
    private val cs: SeriesViewModel.CustState,
    private val args: SeriesViewModel.Args,
    private val model: SeriesViewModel,
) : FlowCollector<PagingData<SeriesEntity>> {
    override suspend fun emit(value: PagingData<SeriesEntity>) {
        val cust = cs.cust
        // Read once per emission and shared by every item's visibility check.
        val movedFrom = cust.movedFromOrigin
        val data =
            // Nothing customized: pass the page data through unchanged.
            if (cust.hiddenItems.isEmpty() &&
                cust.itemNames.isEmpty() &&
                cs.hiddenCats.isEmpty() &&
                movedFrom.isEmpty()
            ) {
                value
            } else {
                // Filtering runs before renaming, so visibility is decided on the series as
                // stored, never on its custom name.
                value
                    .filter { isSeriesVisible(it, cust, cs, movedFrom, args, model) }
                    .map { renameSeries(it, cust) }
            }
        // Exactly one downstream emission per upstream page data, whether transformed or not.
        collector.emit(data)
    }
}
