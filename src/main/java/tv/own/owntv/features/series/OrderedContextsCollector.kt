package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector

// Forwards each received list downstream as a set.
class OrderedContextsCollector<T>(
    private val downstream: FlowCollector<Set<T>>,
) : FlowCollector<List<T>> {
    override suspend fun emit(value: List<T>) {
        // Duplicates collapse in first-seen order: [b, a, b] becomes {b, a}.
        downstream.emit(value.toSet())
    }
}
