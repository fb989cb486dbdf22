/*
 * Wraps a flow of rail item lists so that each collection receives the Folder and Custom key and
 * label pairs built by LiveRailKeyTitleCollector.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.live.LiveKey

class LiveRailKeyTitleFlow(
    private val source: Flow<List<LiveRailItem>>,
) : Flow<List<Pair<LiveKey, String>>> {
    override suspend fun collect(collector: FlowCollector<List<Pair<LiveKey, String>>>) {
        // Each collect call wraps the caller's collector and subscribes to source again.
        source.collect(LiveRailKeyTitleCollector(collector))
    }
}
