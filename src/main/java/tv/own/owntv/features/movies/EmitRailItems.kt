/*
 * Emits the movie rail items, rebuilt whenever the categories, customizations, sort mode or
 * profile change.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.model.MediaType

internal suspend fun FlowCollector<Any?>.`emitRailItems`(
    model: MovieViewModel,
    ctx: MovieViewModel.Ctx,
) {
    // With no profile, the shared default rail is emitted once.
    val railFlow = if (ctx.profileId < 0) {
        flowOf(MovieViewModel.defaultRail)
    } else {
        // combine waits until all four flows have emitted, then reruns RailItemsBuilder on the
        // latest value of each.
        combine(
            model.categoryDao.observe(ctx.sourceIds, MediaType.MOVIE),
            model.customize.observe(ctx.profileId, MediaType.MOVIE),
            model.sortMode,
            model.profileDao.observeById(ctx.profileId),
        ) { categories, customizations, sortMode, profile ->
            RailItemsBuilder(ctx).build(categories, customizations, sortMode, profile)
        }
    }
    emitAll(railFlow)
}
