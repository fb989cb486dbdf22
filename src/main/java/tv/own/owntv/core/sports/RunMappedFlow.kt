package tv.own.owntv.core.sports

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** A Flow<List<Demand>> mapped to Flow<Set<Demand>>; forwards every emission. */
internal class RunMappedFlow(
    private val source: Flow<List<Demand>>,
) : Flow<Set<Demand>> {
    override suspend fun collect(collector: FlowCollector<Set<Demand>>) {
        // toSet drops duplicate demands; equal consecutive sets are still emitted, not
        // deduplicated.
        source.collect { collector.emit(it.toSet()) }
    }
}
