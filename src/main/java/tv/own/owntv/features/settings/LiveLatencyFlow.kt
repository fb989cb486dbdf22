/*
 * Presents an untyped upstream flow as a Flow of LiveLatency. Each collect call collects upstream
 * through a new LiveLatencyCollector.
 */
package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.settings.LiveLatency

class LiveLatencyFlow(private val upstream: Flow<Any?>) : Flow<LiveLatency> {
    override suspend fun collect(collector: FlowCollector<LiveLatency>) = upstream.collect(LiveLatencyCollector(collector))
}
