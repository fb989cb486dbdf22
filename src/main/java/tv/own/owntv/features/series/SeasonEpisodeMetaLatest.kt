package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun SeriesViewModel.emitSeasonEpisodeMeta(
    collector: FlowCollector<Any?>,
    pair: Pair<*, *>,
) {
    // The cast is unchecked, so callers must pass a Ctx with a nullable String.
    @Suppress("UNCHECKED_CAST")
    val flow = seasonEpisodeMetaFlow(pair as Pair<SeriesViewModel.Ctx, String?>, this)
    collector.emitAll(flow)
}
