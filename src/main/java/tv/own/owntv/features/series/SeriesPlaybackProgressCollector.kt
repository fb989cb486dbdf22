/*
 * Re-keys each progress list by itemId and forwards the resulting map.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.PlaybackProgressEntity

internal class SeriesPlaybackProgressCollector(
    private val downstream: FlowCollector<Map<Long, PlaybackProgressEntity>>,
) : FlowCollector<List<PlaybackProgressEntity>> {
    override suspend fun emit(value: List<PlaybackProgressEntity>) {
        // With duplicate itemIds, the last entity in the list wins.
        downstream.emit(value.associateBy { it.itemId })
    }
}
