/*
 * Exposes a stream of watch-history entries as a stream of nullable movie names by collecting the
 * wrapped flow through a MovieRailNameCollector holding the DAOs and pid.
 */
package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.entity.WatchHistoryEntity

class MovieRailNameFlow(
    private val flow: Flow<WatchHistoryEntity?>,
    private val movieDao: MovieDao,
    private val progressDao: ProgressDao,
    private val pid: Long,
    private val profileDao: ProfileDao,
    private val categoryDao: CategoryDao,
) : Flow<String?> {

    /**
     * Each collect call creates its own collector and upstream collection, so collectors share no
     * state.
     */
    override suspend fun collect(collector: FlowCollector<String?>) = flow.collect(
        MovieRailNameCollector(
            collector,
            movieDao,
            progressDao,
            pid,
            profileDao,
            categoryDao
        )
    )
}
