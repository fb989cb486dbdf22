package tv.own.owntv.core.sync

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import tv.own.owntv.core.database.entity.SourceEntity

/**
 * Runs [XtreamSyncer.syncLive] for [src] while holding a permit of [semaphore]
 * and returns its count. The permit is released even if the sync throws.
 */
internal suspend inline fun XtreamSyncer.syncLiveWithPermit(
    semaphore: Semaphore,
    src: SourceEntity,
    progress: SyncCounters,
    snapshot: SyncStatsCollector,
): Int = semaphore.withPermit {
    // This waits until a permit is free. If the caller is cancelled while waiting, syncLive never
    // starts and nothing is counted.
    syncLive(src, progress, snapshot)
}
