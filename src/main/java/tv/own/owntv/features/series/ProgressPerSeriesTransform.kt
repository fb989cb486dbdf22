/*
 * Forwards the latest episode progress of each series for the context's profile.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.database.dao.SeriesProgressRow
import tv.own.owntv.features.series.SeriesViewModel.Ctx

class ProgressPerSeriesTransform(
    private val viewModel: SeriesViewModel,
) {
    suspend fun transform(collector: FlowCollector<List<SeriesProgressRow>>, ctx: Ctx) {
        // A negative profile id short-circuits to a single empty list, so the DAO is never queried
        // with that id.
        val flow = if (ctx.profileId < 0) flowOf(emptyList()) else viewModel.progressDao.observeLatestEpisodeProgressPerSeries(ctx.profileId)
        collector.emitAll(flow)
    }
}
