package tv.own.owntv.features.epg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits only those pairs of [source] whose second component is true. */
class IdleCountsFlow(private val source: Flow<Pair<Int?, Boolean>>) : Flow<Pair<Int?, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Pair<Int?, Boolean>>) {
        // Each collect call gets a fresh wrapper, so no state spans collectors.
        source.collect(IdleCountsCollector(collector))
    }
}
