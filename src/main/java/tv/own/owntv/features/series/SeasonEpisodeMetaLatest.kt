package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.SeriesEntity

internal suspend fun SeriesViewModel.emitSeasonEpisodeMeta(
    collector: FlowCollector<Any?>,
    pair: Pair<*, *>,
) {
    // The cast is unchecked, so callers must pass the series with the season's episodes.
    @Suppress("UNCHECKED_CAST")
    val flow = seasonEpisodeMetaFlow(pair as Pair<SeriesEntity, List<EpisodeEntity>>, this)
    collector.emitAll(flow)
}
