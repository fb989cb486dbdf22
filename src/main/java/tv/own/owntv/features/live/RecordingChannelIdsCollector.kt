/*
 * Reduces each emitted recording list to the set of channel ids it references and passes that set
 * downstream.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.RecordingEntity

class RecordingChannelIdsCollector<T>(
    private val downstream: FlowCollector<HashSet<Long>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val list = value as List<RecordingEntity>
        val ids = HashSet<Long>()
        // Duplicate channel ids collapse into one entry, and an empty list yields an empty set.
        for (e in list) ids.add(e.channelId)
        downstream.emit(ids)
    }
}
