/*
 * Builds the continue-watching list from saved playback progress and live history in one pass per
 * kind: movies, then one episode per series, then a single channel. A row whose movie, episode,
 * series or channel no longer exists is skipped. The combined list is then sorted newest first by
 * last engagement; the sort is stable, so items with equal times keep the movie, episode, live
 * order.
 */
package tv.own.owntv.core.launcher

import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.model.MediaType

/**
 * Chooses what a profile can continue: movies with an unfinished resume point, the latest unfinished
 * episode of each series, and the last live channel; newest first.
 */
class LauncherContinuationPlanner(
    private val progressDao: ProgressDao,
    private val historyDao: HistoryDao,
    private val movieDao: MovieDao,
    private val seriesDao: SeriesDao,
    private val channelDao: ChannelDao,
) {
    suspend fun buildContinuationItems(profileId: Long): List<LauncherContinuationItem> {
        val items = mutableListOf<LauncherContinuationItem>()
        // With a 100,000 ms duration, a position of 89,999 ms counts as unfinished and one of
        // 90,000 ms does not; a zero position or duration never counts.
        for (p in progressDao.getForProfileType(profileId, MediaType.MOVIE).filter(::unfinished)) {
            val movie = movieDao.getById(p.itemId) ?: continue
            items += LauncherContinuationItem(
                LauncherContinuationKind.MOVIE, movie.id, movie.id, movie.name,
                imageUrl = movie.posterUrl, positionMs = p.positionMs, durationMs = p.durationMs,
                lastEngagementMs = p.updatedAt,
            )
        }
        // One entry per series: its most recently saved episode, when that one is unfinished.
        val latestPerSeries = progressDao.getForProfileType(profileId, MediaType.EPISODE)
            .filter { it.seriesId != null }
            .groupBy { it.seriesId }
            .map { (_, rows) -> rows.maxBy { it.updatedAt } }
        // The filter runs after the latest row is picked, so a series whose newest saved episode
        // is finished gets no entry, even when an older episode was left midway.
        for (p in latestPerSeries.filter(::unfinished)) {
            val episode = seriesDao.getEpisodeById(p.itemId) ?: continue
            // The series comes from the episode row, not from the progress row's seriesId.
            val series = seriesDao.getSeriesById(episode.seriesId) ?: continue
            // Season 2, episode 5 titled Pilot gives the subtitle "S2E5 · Pilot"; with no title it
            // is just "S2E5".
            val number = "S${episode.seasonNumber}E${episode.episodeNumber}"
            items += LauncherContinuationItem(
                LauncherContinuationKind.EPISODE, series.id, episode.id, series.name,
                subtitle = episode.title?.let { "$number · $it" } ?: number,
                imageUrl = episode.posterUrl ?: series.posterUrl,
                positionMs = p.positionMs, durationMs = p.durationMs, lastEngagementMs = p.updatedAt,
            )
        }
        // Only the first row returned by the live history query is used.
        historyDao.getForProfileType(profileId, MediaType.LIVE).firstOrNull()?.let { h ->
            channelDao.getById(h.contentId)?.let { channel ->
                items += LauncherContinuationItem(
                    LauncherContinuationKind.LIVE, channel.id, channel.id, channel.name,
                    imageUrl = channel.logoUrl, lastEngagementMs = h.watchedAt,
                )
            }
        }
        return items.sortedByDescending { it.lastEngagementMs }
    }

    /** Started, not completed, and short of the last tenth (the point where progress is purged). */
    private fun unfinished(p: PlaybackProgressEntity): Boolean =
        !p.completed && p.positionMs > 0 && p.durationMs > 0 && p.positionMs < p.durationMs * 0.9
}
