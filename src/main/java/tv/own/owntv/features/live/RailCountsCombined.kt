package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import tv.own.owntv.core.live.LiveKey

/** Merges the latest count maps of all given flows into one map; on duplicate keys later flows win. */
internal class RailCountsCombined(
    private val flows: Array<Flow<Map<LiveKey, Int>>>,
) : Flow<Map<LiveKey, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<LiveKey, Int>>) {
        // Nothing is emitted until every flow has emitted once, and later flows in the array
        // overwrite earlier ones on shared keys.
        combine(*flows) { maps ->
            maps.fold(emptyMap<LiveKey, Int>()) { merged, one -> merged + one }
        }.collect(collector)
    }
}
