/*
 * Turns each value of an untyped flow into a LiveLatency for the downstream collector, with one
 * emission per value.
 */
package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.settings.LiveLatency

/**
 * Коллектор: String -> LiveLatency
 */
class LiveLatencyCollector<T>(
    private val collector: FlowCollector<LiveLatency>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not a String throws ClassCastException here, which ends the collection.
        val latency = value as String
        collector.emit(LiveLatency.fromName(latency))
    }
}
