package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.live.LiveKey

class RailCountsFlow(
    private val flow: Flow<Any?>,
    private val item: LiveRailItem,
) : Flow<Map<LiveKey, Int>> {
    /**
     * Collection is cold: each collect runs the upstream flow anew through RailItemCountCollector.
     */
    override suspend fun collect(collector: FlowCollector<Map<LiveKey, Int>>) {
        flow.collect(RailItemCountCollector(collector, item))
    }
}
