/*
 * Lazily maps an upstream stream of optional watch-history entries into optional rail episode
 * cards: nothing is queried until collect is called, and each collection wraps the caller's
 * collector in a fresh RailEpisodeFlowCollector.
 */
package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.entity.WatchHistoryEntity

class RailEpisodeFlow(
    private val upstream: Flow<WatchHistoryEntity?>,
    private val seriesDao: SeriesDao,
    private val progressDao: ProgressDao,
    private val pid: Long,
    private val profileDao: ProfileDao,
    private val categoryDao: CategoryDao,
) : Flow<RailEpisode?> {
    override suspend fun collect(collector: FlowCollector<RailEpisode?>) {
        // Collection runs in the caller's coroutine, and entries pass through in order, one
        // downstream value per upstream value.
        upstream.collect(
            RailEpisodeFlowCollector(collector, seriesDao, progressDao, pid, profileDao, categoryDao),
        )
    }
}
