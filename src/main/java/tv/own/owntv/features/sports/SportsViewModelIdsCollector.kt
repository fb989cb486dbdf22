package tv.own.owntv.features.sports

import kotlinx.coroutines.flow.FlowCollector

/** Narrows each list of id pairs to the list of its ids and passes it downstream. */
internal class SportsViewModelIdsCollector<T>(private val downstream: FlowCollector<List<Long>>) : FlowCollector<T> {
    /**
     * Throws ClassCastException unless the value is a list of pairs with numeric first elements.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) =
        downstream.emit((value as List<Pair<*, *>>).map { (it.first as Number).toLong() })
}
