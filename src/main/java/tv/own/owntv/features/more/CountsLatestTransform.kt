/*
 * Maps one active-profile snapshot to per-type counts and forwards them to the given collector.
 * The favorites flag is fixed at construction and picks, for every type, between the model's
 * favourite-count and history-count DAO queries.
 */
package tv.own.owntv.features.more

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.repository.ActiveProfileSources

/**
 * Latest-value step of the counts flow: for the active profile, emits the live, movie and series
 * counts of either favourites or history. Without a profile, emits empty counts.
 */
class CountsLatestTransform(
    private val favorites: Boolean,
    private val model: MoreCountsViewModel,
) {
    suspend fun transform(collector: FlowCollector<TypeCounts>, sources: ActiveProfileSources) {
        // A negative profile id means there is no profile, so one empty TypeCounts is emitted and
        // nothing is queried.
        val out: Flow<TypeCounts> = if (sources.profileId < 0) {
            flowOf(TypeCounts())
        } else {
            // Each type's query receives that type's ids, which the model derives from the same
            // sources.
            val live = if (favorites) model.channelDao.countFavorites(sources.profileId, model.ids(sources, MediaType.LIVE))
            else model.channelDao.countHistory(sources.profileId, model.ids(sources, MediaType.LIVE))
            val movies = if (favorites) model.movieDao.countFavorites(sources.profileId, model.ids(sources, MediaType.MOVIE))
            else model.movieDao.countHistory(sources.profileId, model.ids(sources, MediaType.MOVIE))
            val series = if (favorites) model.seriesDao.countFavorites(sources.profileId, model.ids(sources, MediaType.SERIES))
            else model.seriesDao.countHistory(sources.profileId, model.ids(sources, MediaType.SERIES))
            // Emits only after all three counts have a value, then again whenever any one changes,
            // keeping the other two latest values.
            combine(live, movies, series) { l, m, s -> TypeCounts(l, m, s) }
        }
        // Suspends until out completes, so transform returns only then.
        collector.emitAll(out)
    }
}
