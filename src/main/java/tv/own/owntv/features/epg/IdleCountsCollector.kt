package tv.own.owntv.features.epg

import kotlinx.coroutines.flow.FlowCollector

/** Passes a pair on to [downstream] only when its second component is true. */
class IdleCountsCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A non-Pair value or non-Boolean second throws ClassCastException rather than being
        // dropped.
        if ((value as Pair<*, *>).second as Boolean) {
            downstream.emit(value)
        }
    }
}
