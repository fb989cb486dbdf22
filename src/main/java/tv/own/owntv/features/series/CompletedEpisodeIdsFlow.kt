/*
 * Each collection collects the upstream progress maps once, through a CompletedEpisodeIdsCollector
 * that turns every map into a set of completed item ids.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.PlaybackProgressEntity

class CompletedEpisodeIdsFlow(
    private val upstream: Flow<Map<Long, PlaybackProgressEntity>>,
    private val viewModel: SeriesViewModel,
) : Flow<Set<Long>> {
    override suspend fun collect(collector: FlowCollector<Set<Long>>) {
        upstream.collect(CompletedEpisodeIdsCollector(collector, viewModel))
    }
}
