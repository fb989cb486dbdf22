/*
 * Turns a flow of active profile sources into a flow of movie contexts.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.repository.ActiveProfileSources

class ActiveSourcesCtxFlow(private val source: Flow<ActiveProfileSources>) : Flow<MovieViewModel.Ctx> {
    override suspend fun collect(collector: FlowCollector<MovieViewModel.Ctx>) {
        // Nothing is converted until this flow is collected, and each upstream value is converted
        // as it arrives.
        source.collect(ActiveSourcesToCtxCollector<ActiveProfileSources>(collector))
    }
}
