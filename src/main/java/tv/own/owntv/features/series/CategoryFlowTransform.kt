/*
 * Streams a map from Long keys to strings for the series screen. A negative profile id yields one
 * empty map; otherwise the category DAO's SERIES observation for the context's source ids is
 * wrapped in FolderContextKeysFlow.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.features.series.SeriesViewModel.Ctx

class CategoryFlowTransform(
    private val viewModel: SeriesViewModel,
) {
    suspend fun transform(collector: FlowCollector<Map<Long, String>>, ctx: Ctx) {
        val flow = if (ctx.profileId < 0) {
            flowOf(emptyMap())
        } else {
            viewModel.categoryDao.observe(ctx.sourceIds, MediaType.SERIES)
                .let(::FolderContextKeysFlow)
        }
        collector.emitAll(flow)
    }
}
