package tv.own.owntv.features.home

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.WatchHistoryEntity

// Resolves each watch history entry to its continue target and passes it
// downstream; a missing entry yields null.
class ContinueTargetCollector<T>(
    private val collector: FlowCollector<ContinueTarget?>,
    private val model: HomeViewModel,
    private val pid: Long,
) : FlowCollector<WatchHistoryEntity?> {
    override suspend fun emit(value: WatchHistoryEntity?) {
        // Only a present entry is resolved; a null entry still emits null downstream.
        val target = if (value != null) model.resolveContinue(pid, value) else null
        collector.emit(target)
    }
}
