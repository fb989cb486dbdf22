/*
 * Strips indices from an indexed integer flow, emitting the bare values in upstream order.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IndexedValueMappedFlow(
    private val flow: Flow<IndexedValue<Int>>
) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each collect call collects the upstream flow anew.
        flow.collect { value ->
            collector.emit(value.value)
        }
    }
}
