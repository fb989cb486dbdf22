/*
 * Forwards the profile's ordered movie context keys into the enclosing flow collector, passing on
 * each set the upstream produces.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.model.MediaType

internal suspend fun FlowCollector<Any?>.`emitContentOrderKeys`(
    model: MovieViewModel,
    ctx: MovieViewModel.Ctx,
) {
    // A negative profile id means no profile, so one empty set is emitted and the flow completes.
    val keysFlow = if (ctx.profileId < 0) {
        flowOf(emptySet<String>())
    } else {
        OrderedContextsFlow(model.contentOrderDao.observeContextKeys(ctx.profileId, MediaType.MOVIE))
    }
    emitAll(keysFlow)
}
