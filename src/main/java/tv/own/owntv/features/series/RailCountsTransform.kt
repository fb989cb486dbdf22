/*
 * Turns a context, hidden ids and rail items into a pair: a map of per-rail counts and an overall
 * total. One count stream per non-folder rail is combined with a total summed from the category
 * count rows, so a change in any of them yields a new pair, which is passed through
 * throttleLatest.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.util.throttleLatest
import tv.own.owntv.features.live.LiveRailItem

internal class RailCountsTransform(private val viewModel: SeriesViewModel) :
    suspend (FlowCollector<Pair<Map<LiveKey, Int>, Int>>, Triple<SeriesViewModel.Ctx, Set<Long>, List<LiveRailItem>>) -> Unit {

    override suspend fun invoke(
        collector: FlowCollector<Pair<Map<LiveKey, Int>, Int>>,
        value: Triple<SeriesViewModel.Ctx, Set<Long>, List<LiveRailItem>>
    ) {
        val (ctx, hiddenIds, items) = value
        // Folder rails get no count stream, so they never have an entry in the resulting map.
        val railFlows = items
            .filter { it.key !is LiveKey.Folder }
            .map { item ->
                viewModel.countFlow(item.key, ctx, hiddenIds).map { count -> item.key to count }
            }
        // An empty source list is queried with a placeholder id.
        val totalFlow = viewModel.seriesDao.observeCountsByCategory(
            ctx.sourceIds.ifEmpty { listOf(-1L) }
        ).map { rows -> rows.sumOf { it.count } }
        collector.emitAll(
            combine(railFlows + totalFlow) { arr ->
                // The last element is the overall total; the rest are per-rail counts.
                @Suppress("UNCHECKED_CAST")
                val perRail = arr.dropLast(1).associate { it as Pair<LiveKey, Int> }
                perRail to arr.last() as Int
            }.throttleLatest()
        )
    }
}
