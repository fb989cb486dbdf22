/*
 * Combines a count flow for each rail entry with per-category channel counts and forwards the
 * throttled result into the collector.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.live.liveCountFlow
import tv.own.owntv.core.util.throttleLatest

internal suspend fun LiveViewModel.emitRailCounts(
    collector: FlowCollector<Any?>,
    triple: Triple<LiveViewModel.Ctx, Set<Long>, List<LiveRailItem>>,
) {
    val (ctx, set, list) = triple
    // Folder entries get no count flow of their own.
    val items = list.filter { it.key !is LiveKey.Folder }
    val flows = items.map { r -> liveCountFlow(r.key, ctx.profileId, ctx.sourceIds, set, channelDao, customCategoryDao).mapRailCount(r) }
    val catCount = channelDao.observeCountsByCategory(ctx.sourceIds.ifEmpty { listOf(-1L) }).mapCategoryCounts()
    // catCount is appended after the item flows, so it sits at index items.size; for example, with
    // 3 items it is at index 3.
    val flow = combineRailCounts((flows + catCount).toTypedArray()).throttleLatest()
    collector.emitAll(flow)
}
