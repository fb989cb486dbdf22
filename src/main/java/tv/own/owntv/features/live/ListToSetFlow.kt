/*
 * Maps each upstream Long list to a set, emitting one set per list, in order.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ListToSetFlow(
    private val flow: Flow<List<Long>>
) : Flow<Set<Long>> {

    override suspend fun collect(collector: FlowCollector<Set<Long>>) {
        // toSet keeps first-occurrence order, so [3, 1, 3] becomes {3, 1}.
        flow.collect { value ->
            collector.emit(value.toSet())
        }
    }
}
