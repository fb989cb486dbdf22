/*
 * Turns each emitted list of playback progress rows into a map from item id to row, rebuilt on
 * every emission.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.PlaybackProgressEntity

/** Playback progress rows keyed by item id. */
internal class PlaybackProgressByItemFlow(
    private val source: Flow<List<PlaybackProgressEntity>>,
) : Flow<Map<Long, PlaybackProgressEntity>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, PlaybackProgressEntity>>) {
        // When two rows share an itemId, associateBy keeps the later one in the list.
        source.collect { rows -> collector.emit(rows.associateBy { it.itemId }) }
    }
}
