package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.model.MediaType

/** Flow source: the ordered context-key set for the active profile, or an empty set when the profile id is negative. */
internal class OrderedContextsFlow(
    private val model: LiveViewModel,
) : suspend (FlowCollector<Any?>, LiveViewModel.Ctx) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>, ctx: LiveViewModel.Ctx) {
        // Same negative-id guard as FolderContextsFlow: one empty set, and contentOrderDao is
        // never queried.
        val flow = if (ctx.profileId < 0) flowOf(emptySet<String>()) else
            model.contentOrderDao.observeContextKeys(ctx.profileId, MediaType.LIVE)
                .orderedContextsMap()
        collector.emitAll(flow)
    }
}
