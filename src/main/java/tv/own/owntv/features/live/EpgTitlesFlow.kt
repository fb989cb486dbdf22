package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the upstream EPG entries to their titles by id. */
class EpgTitlesFlow<T>(
    private val flow: Flow<T>,
) : Flow<Map<Long, String>> {
    /**
     * Each collect starts a new upstream collection, emitting one map per upstream value.
     */
    override suspend fun collect(collector: FlowCollector<Map<Long, String>>) {
        flow.collect(EpgTitlesCollector(collector))
    }
}
