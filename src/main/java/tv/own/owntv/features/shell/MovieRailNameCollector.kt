/*
 * Forwards exactly one nullable movie name downstream for each watch-history value, doing the DAO
 * lookups inside emit so that upstream waits for them.
 */
package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.model.MediaType

class MovieRailNameCollector(
    private val collector: FlowCollector<String?>,
    private val movieDao: MovieDao,
    private val progressDao: ProgressDao,
    private val pid: Long,
    private val profileDao: ProfileDao,
    private val categoryDao: CategoryDao,
) : FlowCollector<WatchHistoryEntity?> {

    override suspend fun emit(value: WatchHistoryEntity?) {
        // Name of the last watched movie, only if the profile may see it and it has saved progress
        val name = value?.let {
            // The history itemId is looked up as a movie id; no match yields null.
            movieDao.getById(it.itemId)
        }?.takeIf {
            detailsAllowed(pid, profileDao, categoryDao, it.categoryId) &&
                ((progressDao.get(pid, MediaType.MOVIE, it.id)?.positionMs ?: 0L) > 0L)
        }?.name
        collector.emit(name)
    }
}
