/*
 * Exposes active-profile sources as a stream of Ctx values by collecting the upstream through
 * SourcesCtxCollector, which produces one Ctx per upstream value, in order.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.repository.ActiveProfileSources

internal class SourcesCtxFlow(private val upstream: Flow<ActiveProfileSources>) : Flow<SeriesViewModel.Ctx> {
    override suspend fun collect(collector: FlowCollector<SeriesViewModel.Ctx>) {
        upstream.collect(SourcesCtxCollector(collector))
    }
}
