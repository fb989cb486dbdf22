/*
 * Combines an array of rail-count flows through the kotlinx coroutines internal combine, which the
 * suppressed visibility checks make callable. Once every flow has emitted at least once, each new
 * emission passes the latest map of all flows to RailCountsCombiner.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

import tv.own.owntv.core.live.LiveKey

class RailCountsFlow(
    private val flowArray: Array<Flow<Map<LiveKey, Int>>>
) : Flow<Map<LiveKey, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<LiveKey, Int>>) {
        // RailCountsFlowArray's null slots hold the latest value of each flow.
        collector.combineInternal(
            flows = flowArray,
            arrayFactory = RailCountsFlowArray(flowArray),
            transform = RailCountsCombiner()
        )
    }
}
