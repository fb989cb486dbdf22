/*
 * Adapts a downstream collector so that each nullable stored sort-order entity is turned into a
 * SeriesOrder before being passed on.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.SeriesSortOrderEntity
import tv.own.owntv.features.series.SeriesViewModel.SeriesOrder

class SeriesOrderMapCollector(
    private val collector: FlowCollector<SeriesOrder>,
) : FlowCollector<SeriesSortOrderEntity?> {
    override suspend fun emit(value: SeriesSortOrderEntity?) {
        val entity = value
        // Without a stored sort order the default order is emitted.
        collector.emit(
            if (entity == null) SeriesOrder.DEFAULT else SeriesOrder(entity.seasonsDescending, entity.episodesDescending)
        )
    }
}
