package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The distinct ids of each emitted id list, as a set. */
internal class MovieIdSetFlow(private val source: Flow<List<Long>>) : Flow<Set<Long>> {
    override suspend fun collect(collector: FlowCollector<Set<Long>>) {
        // Duplicate ids collapse to one entry; an empty list emits an empty set.
        source.collect { ids -> collector.emit(ids.toSet()) }
    }
}
