/*
 * Each collection subscribes to the upstream progress-list flow once and receives every list as a
 * map keyed by itemId.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.PlaybackProgressEntity

class SeriesPlaybackProgressFlow(
    private val upstream: Flow<List<PlaybackProgressEntity>>,
) : Flow<Map<Long, PlaybackProgressEntity>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, PlaybackProgressEntity>>) {
        upstream.collect(SeriesPlaybackProgressCollector(collector))
    }
}
