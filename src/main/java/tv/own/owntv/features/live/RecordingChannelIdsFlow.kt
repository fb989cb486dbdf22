/*
 * Wraps a flow of recording lists so that, for each source emission, collectors receive the set of
 * channel ids built by RecordingChannelIdsCollector.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.RecordingEntity

class RecordingChannelIdsFlow(
    private val source: Flow<List<RecordingEntity>>,
) : Flow<HashSet<Long>> {
    override suspend fun collect(collector: FlowCollector<HashSet<Long>>) {
        // Each subscriber gets its own wrapping collector and its own collection of source.
        source.collect(RecordingChannelIdsCollector(collector))
    }
}
