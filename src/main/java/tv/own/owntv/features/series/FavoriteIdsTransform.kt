/*
 * Emits the context profile's favorite series ids as sets by wrapping the favorite DAO's observed
 * id list in ListToSetFlow.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.features.series.SeriesViewModel.Ctx

class FavoriteIdsTransform(
    private val viewModel: SeriesViewModel,
) {
    suspend fun transform(collector: FlowCollector<Set<Long>>, ctx: Ctx) {
        // emitAll keeps forwarding until the DAO flow completes or the caller is cancelled.
        collector.emitAll(ListToSetFlow(viewModel.favoriteDao.observeFavoriteIds(ctx.profileId, MediaType.SERIES)))
    }
}
