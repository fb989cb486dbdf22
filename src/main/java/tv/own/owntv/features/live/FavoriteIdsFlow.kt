/*
 * Streams the active profile's favorite live-channel ids into the collector, for the view model to
 * invoke with its current context.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import tv.own.owntv.core.model.MediaType

/** Flow source: the favorite channel ids for the active profile. */
internal class FavoriteIdsFlow(
    private val model: LiveViewModel,
) : suspend (FlowCollector<Any?>, LiveViewModel.Ctx) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>, ctx: LiveViewModel.Ctx) {
        val flow = model.favoriteDao.observeFavoriteIds(ctx.profileId, MediaType.LIVE)
        // emitAll forwards every update, so this call suspends until the DAO flow completes.
        collector.emitAll(flow)
    }
}
