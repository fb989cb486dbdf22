package tv.own.owntv.features.home

import kotlinx.coroutines.flow.FlowCollector

// `.map { it.toSet() }` step in HomeViewModel: converts a list
// of favorite ids to a set.
class FavoriteIdsCollector<T>(private val collector: FlowCollector<Set<Long>>) :
    FlowCollector<List<Long>> {
    override suspend fun emit(value: List<Long>) {
        // Duplicate ids collapse, so the set can be smaller than the list.
        collector.emit(value.toSet())
    }
}
