package tv.own.owntv.features.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// `.map { it.toSet() }` step in HomeViewModel: converts a list
// of favorite ids to a set.
class FavoriteIdsFlow(private val upstream: Flow<List<Long>>) : Flow<Set<Long>> {
    override suspend fun collect(collector: FlowCollector<Set<Long>>) {
        // The conversion runs only while collected, once per emitted list.
        upstream.collect(FavoriteIdsCollector<Any?>(collector))
    }
}
