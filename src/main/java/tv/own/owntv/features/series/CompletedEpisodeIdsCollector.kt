/*
 * Reduces each progress map to the ids of completed items and emits that set downstream.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.PlaybackProgressEntity

internal class CompletedEpisodeIdsCollector(
    private val downstream: FlowCollector<Set<Long>>,
    private val viewModel: SeriesViewModel,
) : FlowCollector<Map<Long, PlaybackProgressEntity>> {
    override suspend fun emit(value: Map<Long, PlaybackProgressEntity>) {
        // Keys of the map are ignored; ids come from each entry's itemId.
        val ids = value.values
            .filter(viewModel::isEpisodeCompleted)
            .map { it.itemId }
            .toSet()
        downstream.emit(ids)
    }
}
