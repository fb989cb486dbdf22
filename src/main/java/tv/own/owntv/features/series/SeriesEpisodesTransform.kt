/*
 * Streams the episodes of the given series from the series DAO by its id.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.SeriesEntity

class SeriesEpisodesTransform(
    private val viewModel: SeriesViewModel,
) {
    suspend fun transform(collector: FlowCollector<List<EpisodeEntity>>, series: SeriesEntity?) {
        // A null series emits one empty list and completes rather than querying.
        val flow = if (series == null) flowOf(emptyList()) else viewModel.seriesDao.episodesBySeries(series.id)
        collector.emitAll(flow)
    }
}
