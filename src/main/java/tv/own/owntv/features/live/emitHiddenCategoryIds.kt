/*
 * Streams the set of hidden live category ids into the collector.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.model.MediaType

internal suspend fun LiveViewModel.emitHiddenCategoryIds(collector: FlowCollector<Any?>, ctx: LiveViewModel.Ctx) {
    // combine waits until categories, custom and the profile have each emitted once, then reruns
    // the combiner on every change. With no profile it emits a single empty set.
    val flow = if (ctx.profileId < 0) flowOf(emptySet<String>()) else combine(
        categoryDao.observe(ctx.sourceIds, MediaType.LIVE),
        custom,
        profileDao.observeById(ctx.profileId),
        hiddenCategoryIdsCombiner(),
    )
    collector.emitAll(flow)
}
