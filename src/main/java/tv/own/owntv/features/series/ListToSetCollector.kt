/*
 * Passes each incoming list of ids downstream as a set, so [3, 3, 5] arrives as {3, 5}.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector

class ListToSetCollector(
    private val downstream: FlowCollector<Set<Long>>
) : FlowCollector<List<Long>> {

    override suspend fun emit(value: List<Long>) {
        downstream.emit(value.toSet())
    }
}
