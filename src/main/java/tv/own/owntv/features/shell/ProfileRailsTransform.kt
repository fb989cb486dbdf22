/*
 * Turns a profile id into a stream of RailDetails for the shell rails. For a real id it builds
 * four flows from that profile's history and downloads, the first three also given the profile and
 * category DAOs, merges them through DetailsCombiner and forwards every merged value into the
 * caller's collector; a negative id touches no DAO.
 */
package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.DownloadDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.model.MediaType

internal class ProfileRailsTransform(
    private val historyDao: HistoryDao,
    private val downloadDao: DownloadDao,
    private val channelDao: ChannelDao,
    private val profileDao: ProfileDao,
    private val categoryDao: CategoryDao,
    private val movieDao: MovieDao,
    private val progressDao: ProgressDao,
    private val seriesDao: SeriesDao,
) {
    // Combines the last live channel, the movie and episode to resume and the
    // running downloads into one RailDetails; a negative profile id yields defaults.
    suspend operator fun invoke(
        collector: FlowCollector<RailDetails>,
        profileId: Long,
    ) {
        val detailsFlow =
            if (profileId < 0L) {
                // flowOf emits one default RailDetails and completes, so profileId -1 yields
                // exactly one empty value.
                flowOf(RailDetails())
            } else {
                // Only the newest LIVE row's item id is passed on; a missing row maps to a null id
                // rather than skipping the emission.
                val lastChannelFlow =
                    ChannelRailNameFlow(
                        flow =
                            historyDao.observeMostRecentOfType(
                                profileId = profileId,
                                type = MediaType.LIVE,
                            ).map { it?.itemId },
                        channelDao = channelDao,
                        pid = profileId,
                        profileDao = profileDao,
                        categoryDao = categoryDao,
                    )
                // The movie and episode flows receive the whole newest history row, not just its
                // id, plus the progress DAO.
                val resumeMovieFlow =
                    MovieRailNameFlow(
                        flow =
                            historyDao.observeMostRecentOfType(
                                profileId = profileId,
                                type = MediaType.MOVIE,
                            ),
                        movieDao = movieDao,
                        progressDao = progressDao,
                        pid = profileId,
                        profileDao = profileDao,
                        categoryDao = categoryDao,
                    )
                val resumeEpisodeFlow =
                    RailEpisodeFlow(
                        upstream =
                            historyDao.observeMostRecentOfType(
                                profileId = profileId,
                                type = MediaType.EPISODE,
                            ),
                        seriesDao = seriesDao,
                        progressDao = progressDao,
                        pid = profileId,
                        profileDao = profileDao,
                        categoryDao = categoryDao,
                    )
                // Download rows are filtered to running ones before they reach the combiner.
                val runningDownloadsFlow =
                    RunningDownloadsFlow(
                        upstream = downloadDao.observeForProfile(
                            profileId = profileId,
                        ),
                    )
                // combine emits nothing until all four flows have emitted once, then emits on
                // every change of any of them, reusing the others' latest values.
                combine(
                    lastChannelFlow,
                    resumeMovieFlow,
                    resumeEpisodeFlow,
                    runningDownloadsFlow,
                    DetailsCombiner(),
                )
            }
        // emitAll suspends while detailsFlow emits, so invoke returns only once that flow
        // completes.
        collector.emitAll(detailsFlow)
    }
}
