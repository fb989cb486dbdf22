/*
 * Forwards each emitted list downstream as a set.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector

class OrderedContextsMapCollector<T>(
    private val downstream: FlowCollector<Set<T>>,
) : FlowCollector<List<T>> {
    /**
     * toSet drops repeats, keeping the first-seen order.
     */
    override suspend fun emit(value: List<T>) = downstream.emit(value.toSet())
}
