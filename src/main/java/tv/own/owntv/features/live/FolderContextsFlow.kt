package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.model.MediaType

/** Flow source: the folder-context key mappings for the active source set, or an empty map when the profile id is negative. */
internal class FolderContextsFlow(
    private val model: LiveViewModel,
) : suspend (FlowCollector<Any?>, LiveViewModel.Ctx) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>, ctx: LiveViewModel.Ctx) {
        // A negative profile id yields one empty map, and the category query is skipped.
        val flow = if (ctx.profileId < 0) {
            flowOf(emptyMap())
        } else {
            model.categoryDao.observe(ctx.sourceIds, MediaType.LIVE).folderContextKeysMap()
        }
        // emitAll returns only when the chosen flow completes; flowOf completes after its single
        // value.
        collector.emitAll(flow)
    }
}
