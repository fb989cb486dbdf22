/*
 * Turns a flow of string lists into a flow of string sets, dropping duplicates.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits each upstream list as a set.
class OrderedContextsFlow(
    private val upstream: Flow<List<String>>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // toSet keeps first-occurrence order, so [a, b, a] emits {a, b}.
        upstream.collect { value ->
            collector.emit(value.toSet())
        }
    }
}
