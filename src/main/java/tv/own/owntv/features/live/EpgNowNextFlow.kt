package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.live.EpgNowNext

/**
 * Emits only the second component of each pair emission, the
 * [EpgNowNext] value.
 */
class EpgNowNextFlow(
    private val upstream: Flow<Pair<*, EpgNowNext>>,
) : Flow<EpgNowNext> {
    override suspend fun collect(collector: FlowCollector<EpgNowNext>) {
        // The first component is dropped unread; each upstream pair yields one output, in order.
        upstream.collect { (_, v) -> collector.emit(v) }
    }
}
