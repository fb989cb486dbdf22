/*
 * Builds the live rail entries from categories, customizations, sort mode, catchup count and
 * profile, and forwards them into the collector.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.model.MediaType

internal suspend fun LiveViewModel.emitRailItems(collector: FlowCollector<Any?>, ctx: LiveViewModel.Ctx) {
    // With no profile (negative id), the fixed defaultRail is emitted once.
    val flow = if (ctx.profileId < 0) flowOf(LiveViewModel.defaultRail) else combine(
        categoryDao.observe(ctx.sourceIds, MediaType.LIVE),
        custom,
        sortMode,
        channelDao.observeCatchupCount(ctx.sourceIds.ifEmpty { listOf(-1L) }).distinctUntilChanged(),
        profileDao.observeById(ctx.profileId),
        railItemsCombiner(ctx),
    )
    collector.emitAll(flow)
}
