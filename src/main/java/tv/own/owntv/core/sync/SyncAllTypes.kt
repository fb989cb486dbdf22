/*
 * Launches one async child in the receiver scope for each enabled content type, each running the
 * syncer's matching permit-taking sync with the same semaphore, counters and collector; the
 * Deferreds are discarded, so completion is tracked only through the scope's children.
 */
package tv.own.owntv.core.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore
import tv.own.owntv.core.database.entity.SourceEntity

/** Streams the enabled content types from Xtream, in parallel. */
internal fun CoroutineScope.syncAllTypes(
    types: SyncContentTypes,
    semaphore: Semaphore,
    syncer: XtreamSyncer,
    entity: SourceEntity,
    counters: SyncCounters,
    collector: SyncStatsCollector,
) {
    // Each flag is checked on its own, so any subset runs, and with none set nothing is launched.
    if (types.live)
        async { syncer.syncLiveWithPermit(semaphore, entity, counters, collector) }
    if (types.movies)
        async { syncer.syncMoviesWithPermit(semaphore, entity, counters, collector) }
    if (types.series)
        async { syncer.syncSeriesWithPermit(semaphore, entity, counters, collector) }
}
