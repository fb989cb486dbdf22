package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** Flow source: the recently-watched list for the active profile, limited to 20 entries. */
internal class RecentlyWatchedFlow(
    private val model: LiveViewModel,
) : suspend (FlowCollector<Any?>, LiveViewModel.Ctx) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>, ctx: LiveViewModel.Ctx) {
        // Queried even for a negative profile id, unlike the context flows; 20 is the entry limit.
        val flow = model.channelDao.recentlyWatched(ctx.profileId, 20)
        collector.emitAll(flow)
    }
}
