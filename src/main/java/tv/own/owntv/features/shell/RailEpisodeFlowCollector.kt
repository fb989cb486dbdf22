/*
 * Each upstream entry is resolved by chained lookups: item id to episode, episode to series,
 * series category checked for profile pid, then that profile's stored progress for the episode;
 * any failed step yields null.
 */
package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.model.MediaType

/**
 * Turns a watch-history entry into the rail's episode card, or null when the episode,
 * its series or its category is missing or not allowed for the profile.
 */
class RailEpisodeFlowCollector(
    private val downstream: FlowCollector<RailEpisode?>,
    private val seriesDao: SeriesDao,
    private val progressDao: ProgressDao,
    private val pid: Long,
    private val profileDao: ProfileDao,
    private val categoryDao: CategoryDao,
) : FlowCollector<WatchHistoryEntity?> {
    override suspend fun emit(value: WatchHistoryEntity?) {
        val ep = value?.let { h ->
            val episode = seriesDao.getEpisodeById(h.itemId) ?: return@let null
            val series = seriesDao.getSeriesById(episode.seriesId) ?: return@let null
            // The access check runs before the progress read, so a disallowed series never queries
            // progress.
            if (!detailsAllowed(pid, profileDao, categoryDao, series.categoryId)) return@let null
            val progress = progressDao.get(pid, MediaType.EPISODE, episode.id)
            // resume is true only for a stored position above zero, so a missing progress row and
            // a position of 0 both give false.
            RailEpisode(
                series = series.name,
                season = episode.seasonNumber,
                episode = episode.episodeNumber,
                resume = (progress?.positionMs ?: 0L) > 0L,
            )
        }
        // Null is forwarded too, keeping one downstream value per upstream entry.
        downstream.emit(ep)
    }
}
