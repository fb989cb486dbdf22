/*
 * Streams the playback progress of the selected movie under the context's profile, or a single
 * null when no movie is selected.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.model.MediaType

suspend fun kotlinx.coroutines.flow.FlowCollector<PlaybackProgressEntity?>.specialEntityProgressFlatMap(
    source: Pair<MovieEntity?, MovieViewModel.Ctx>,
    model: MovieViewModel,
) {
    val (entity, ctx) = source
    // A null entity emits one null and skips the DAO, which needs the entity's id.
    if (entity == null) emitAll(flowOf(null))
    else emitAll(model.progressDao.observe(ctx.profileId, MediaType.MOVIE, entity.id))
}
