package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector

/** [kotlinx.coroutines.flow.FlowCollector] adaptor for [OrderedContextsFlow] that passes each emitted list on as a set. */
class OrderedContextsMapCollector<in T : Any>(
    private val collector: FlowCollector<Set<String>>
) : FlowCollector<T> {
    /**
     * Values must be List<String>; toSet drops duplicates but keeps first-seen order, e.g. [a, b,
     * a] gives {a, b}.
     */
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        collector.emit((value as List<String>).toSet())
    }
}
