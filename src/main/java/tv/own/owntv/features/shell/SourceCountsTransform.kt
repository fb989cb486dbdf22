/*
 * Turns the active profile's sources into a stream of per-section item counts. For a valid profile
 * it counts live channels, movies and series over the source ids that RailCountsViewModel.idsFor
 * picks per media type, adds the profile's download count, and merges the four counts with
 * CountsCombiner before streaming them into the given collector.
 */
package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.DownloadDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.repository.ActiveProfileSources

internal class SourceCountsTransform(
    private val channelDao: ChannelDao,
    private val movieDao: MovieDao,
    private val seriesDao: SeriesDao,
    private val downloadDao: DownloadDao,
) {
    suspend operator fun invoke(
        transformLatest: FlowCollector<Map<MainSection, Int>>,
        activeSources: ActiveProfileSources,
    ) {
        val sources = activeSources
        val countsFlow =
            if (sources.profileId < 0L) {
                // A negative profile id emits one empty map and completes, so no section gets a
                // count.
                flowOf(emptyMap())
            } else {
                // Downloads are counted by profile id rather than by source ids; combine waits for
                // all four counts, then re-emits whenever any one of them changes.
                combine(
                    channelDao.countAll(
                        sourceIds = RailCountsViewModel.idsFor(
                            sources = sources,
                            type = MediaType.LIVE,
                        ),
                    ),
                    movieDao.countAll(
                        sourceIds = RailCountsViewModel.idsFor(
                            sources = sources,
                            type = MediaType.MOVIE,
                        ),
                    ),
                    seriesDao.countAll(
                        sourceIds = RailCountsViewModel.idsFor(
                            sources = sources,
                            type = MediaType.SERIES,
                        ),
                    ),
                    downloadDao.count(profileId = sources.profileId),
                    CountsCombiner(),
                )
            }
        transformLatest.emitAll(countsFlow)
    }
}
