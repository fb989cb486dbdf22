/*
 * Produces the rail item list for a context. Without a profile it emits the default rail once and
 * completes. Otherwise it combines this context's categories, customization and profile with the
 * sort mode through railItemsCombiner, and emits again whenever any of the four changes.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.features.live.LiveRailItem

internal class RailItemsTransform(private val viewModel: SeriesViewModel) :
    suspend (FlowCollector<List<LiveRailItem>>, SeriesViewModel.Ctx) -> Unit {

    override suspend fun invoke(collector: FlowCollector<List<LiveRailItem>>, value: SeriesViewModel.Ctx) {
        val ctx = value
        // No active profile: only the default rail is shown.
        if (ctx.profileId < 0L) {
            collector.emitAll(flowOf(SeriesViewModel.defaultRail))
            return
        }
        val catFlow = viewModel.categoryDao.observe(ctx.sourceIds, MediaType.SERIES)
        val customFlow = viewModel.customize.observe(ctx.profileId, MediaType.SERIES)
        val sortFlow = viewModel.sortMode
        val profileFlow = viewModel.profileDao.observeById(ctx.profileId)

        // No list is emitted until all four sources have produced a value.
        val outFlow = combine(
            catFlow, customFlow, sortFlow, profileFlow,
            railItemsCombiner(ctx)
        )
        collector.emitAll(outFlow)
    }
}
