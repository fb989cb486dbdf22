/*
 * Streams playback progress for one series' episodes, taking the context and series as a pair.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.features.series.SeriesViewModel.Ctx

class SeriesProgressTransform(
    private val viewModel: SeriesViewModel,
) {
    suspend fun transform(collector: FlowCollector<List<PlaybackProgressEntity>>, pair: Pair<Ctx, SeriesEntity?>) {
        val (ctx, series) = pair
        // Either a negative profile id or a null series yields one empty list; both are needed to
        // query by profile and series id.
        val progressFlow = if (ctx.profileId < 0 || series == null) flowOf(emptyList()) else viewModel.progressDao.observeSeriesEpisodeProgress(ctx.profileId, series.id)
        collector.emitAll(progressFlow)
    }
}
