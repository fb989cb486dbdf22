/*
 * Casts each element of any flow to String and trims it before it reaches the collector.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TrimmedStringFlow(private val source: Flow<Any?>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(TrimmingFlowCollector<Any?>(collector))
    }
}
