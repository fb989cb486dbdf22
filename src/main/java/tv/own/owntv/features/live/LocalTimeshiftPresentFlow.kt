package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the upstream flow to whether a local timeshift is present. */
class LocalTimeshiftPresentFlow<T>(
    private val flow: Flow<T>,
) : Flow<Boolean> {
    /**
     * Emits one Boolean per upstream value, so repeated values are not collapsed.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(LocalTimeshiftPresentCollector(collector))
    }
}
