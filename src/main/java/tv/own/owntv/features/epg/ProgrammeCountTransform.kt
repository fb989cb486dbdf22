package tv.own.owntv.features.epg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Summed programme count across a set of sources, re-emitting when any one changes; 0 for no sources. */
class ProgrammeCountTransform(private val viewModel: EpgViewModel) :
    suspend (FlowCollector<Int>, List<Long>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Int>, value: List<Long>) {
        // combine over no flows emits nothing, so an empty list emits 0 directly.
        val flow: Flow<Int> = if (value.isEmpty()) {
            flowOf(0)
        } else {
            // No sum is emitted until every source's count has emitted once.
            combine(value.map { viewModel.epgDao.countForSource(it) }) { counts -> counts.sum() }
        }
        collector.emitAll(flow)
    }
}
