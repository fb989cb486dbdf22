/*
 * For one context, favourite set and list of rail items, builds a single throttled flow of counts
 * for each rail key.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.util.throttleLatest
import tv.own.owntv.features.live.LiveRailItem

class RailCountsLatestTransform(private val model: MovieViewModel) :
    suspend (
        FlowCollector<Map<LiveKey, Int>>,
        Triple<MovieViewModel.Ctx, Set<Long>, List<LiveRailItem>>,
    ) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<Map<LiveKey, Int>>,
        triple: Triple<MovieViewModel.Ctx, Set<Long>, List<LiveRailItem>>,
    ) {
        val (ctx, favs, items) = triple
        // Folder keys get no count flow of their own.
        val liveItems = items.filter { it.key !is LiveKey.Folder }
        val countFlows = liveItems.map { item ->
            ItemCountFlow(model.countFlow(item.key, ctx, favs), item)
        } + RailCountsMapFlow(model.movieDao.observeCountsByCategory(ctx.sourceIds.ifEmpty { listOf(-1L) }))
        // The item flows and the category map flow are passed together as one array to
        // RailCountsFlow.
        collector.emitAll(RailCountsFlow(countFlows.toList().toTypedArray()).throttleLatest())
    }
}
