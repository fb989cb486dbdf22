package tv.own.owntv.features.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.WatchHistoryEntity

// A flow operator that maps each watch history entry of a profile to a
// "continue watching" target, or null when there is no entry.
class ContinueTargetFlow(
    private val upstream: Flow<WatchHistoryEntity?>,
    private val model: HomeViewModel,
    private val pid: Long,
) : Flow<ContinueTarget?> {
    override suspend fun collect(collector: FlowCollector<ContinueTarget?>) {
        // Each collect call starts its own upstream collection, so entries are resolved separately
        // for every collector.
        upstream.collect(ContinueTargetCollector<Any?>(collector, model, pid))
    }
}
