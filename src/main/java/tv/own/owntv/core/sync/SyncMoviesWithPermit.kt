package tv.own.owntv.core.sync

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import tv.own.owntv.core.database.entity.SourceEntity

/**
 * Runs [XtreamSyncer.syncMovies] for [src] while holding a permit of
 * [semaphore]. The permit is released even if the sync throws.
 */
internal suspend inline fun XtreamSyncer.syncMoviesWithPermit(
    semaphore: Semaphore,
    src: SourceEntity,
    progress: SyncCounters,
    snapshot: SyncStatsCollector,
): Unit = semaphore.withPermit {
    // syncMovies starts only after a permit is acquired. Cancellation while waiting for the permit
    // skips this sync entirely.
    syncMovies(src, progress, snapshot)
}
