/*
 * Emits the hidden series category ids for the context, recomputed by hiddenCategoryIdsCombiner
 * whenever the source categories, custom or the profile row emit.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.model.MediaType

internal suspend fun SeriesViewModel.emitHiddenCategoryIds(
    collector: FlowCollector<Any?>,
    ctx: SeriesViewModel.Ctx,
) {
    val flow =
        if (ctx.profileId < 0L) {
            // A negative profile id gets one empty set, so nothing is hidden.
            flowOf(emptySet<String>())
        } else {
            combine(
                categoryDao.observe(ctx.sourceIds, MediaType.SERIES),
                custom,
                profileDao.observeById(ctx.profileId),
                hiddenCategoryIdsCombiner(),
            )
        }
    collector.emitAll(flow)
}
