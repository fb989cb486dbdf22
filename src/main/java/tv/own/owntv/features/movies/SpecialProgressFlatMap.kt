/*
 * Emits the profile's movie playback progress list from the progress DAO into this collector.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

import tv.own.owntv.core.database.entity.PlaybackProgressEntity

suspend fun kotlinx.coroutines.flow.FlowCollector<List<PlaybackProgressEntity>>.specialProgressFlatMap(
    source: MovieViewModel.Ctx,
    model: MovieViewModel,
) {
    // A negative profileId emits one empty list and returns instead of querying the DAO.
    if (source.profileId < 0L) {
        emitAll(flowOf(emptyList()))
    } else {
        emitAll(model.progressDao.observeMovieProgress(source.profileId))
    }
}
