/*
 * Emits the series context keys that have a stored content order for the profile, mapped through
 * mapOrderedContexts; a negative profile id yields one empty set.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.model.MediaType

internal suspend fun SeriesViewModel.emitOrderedContexts(
    collector: FlowCollector<Any?>,
    ctx: SeriesViewModel.Ctx,
) {
    val flow =
        if (ctx.profileId < 0L) {
            flowOf(emptySet<String>())
        } else {
            contentOrderDao
                .observeContextKeys(ctx.profileId, MediaType.SERIES)
                .mapOrderedContexts()
        }
    collector.emitAll(flow)
}
