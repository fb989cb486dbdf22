package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the upstream flow to a flow of Long values. */
class LongMapFlow<T>(
    private val flow: Flow<T>,
) : Flow<Long> {
    /**
     * Each collect starts a new upstream collection; LongMapFlowCollector does the
     * mapping.
     */
    override suspend fun collect(collector: FlowCollector<Long>) {
        flow.collect(LongMapFlowCollector(collector))
    }
}
