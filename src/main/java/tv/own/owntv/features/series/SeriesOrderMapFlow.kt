/*
 * Maps a flow of stored sort-order entities to SeriesOrder values, and each collection wraps the
 * caller's collector in a new SeriesOrderMapCollector.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.SeriesSortOrderEntity
import tv.own.owntv.features.series.SeriesViewModel.SeriesOrder

class SeriesOrderMapFlow(
    private val flow: Flow<SeriesSortOrderEntity?>,
) : Flow<SeriesOrder> {
    override suspend fun collect(collector: FlowCollector<SeriesOrder>) {
        flow.collect(SeriesOrderMapCollector(collector))
    }
}
