package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.database.entity.SeriesEntity

/**
 * Emits the persisted sort order for the profile id and series in the pair.
 * Falls back to the default order when there is no series or no valid profile.
 */
internal suspend fun SeriesViewModel.emitSeriesOrder(
    collector: FlowCollector<Any?>,
    pair: Pair<Long, SeriesEntity?>,
) {
    // A negative profile id means no valid profile, so it is treated like a missing series.
    val profileId = pair.first
    val series = pair.second
    val flow =
        if (series == null || profileId < 0L) {
            flowOf(SeriesViewModel.SeriesOrder.DEFAULT)
        } else {
            // Only a present series with a profile id of zero or more reaches the sort order
            // table.
            seriesSortOrderDao.observe(profileId, series.id).mapSeriesOrder()
        }
    collector.emitAll(flow)
}
