/*
 * Presents a flow of active profile sources as a Ctx flow. Each collect subscribes upstream anew
 * through ActiveSourcesCtxCollector, which also refreshes the model's source map.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.repository.ActiveProfileSources

class ActiveSourcesCtxFlow(
    private val source: Flow<ActiveProfileSources>,
    private val model: LiveViewModel,
) : Flow<LiveViewModel.Ctx> {
    override suspend fun collect(collector: FlowCollector<LiveViewModel.Ctx>) {
        source.collect(ActiveSourcesCtxCollector(collector, model))
    }
}
