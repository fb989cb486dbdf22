package tv.own.owntv.core.sync

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import tv.own.owntv.core.database.entity.SourceEntity

/**
 * Runs [XtreamSyncer.syncSeries] for [src] while holding a permit of
 * [semaphore]. The permit is released even if the sync throws.
 */
internal suspend inline fun XtreamSyncer.syncSeriesWithPermit(
    semaphore: Semaphore,
    src: SourceEntity,
    progress: SyncCounters,
    snapshot: SyncStatsCollector,
): Unit = semaphore.withPermit {
    // syncSeries runs only while a permit is held. Callers sharing this semaphore are limited to
    // its permit count running at once.
    syncSeries(src, progress, snapshot)
}
