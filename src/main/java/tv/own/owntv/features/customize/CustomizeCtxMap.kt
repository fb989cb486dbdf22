/*
 * Turns a flow of active profile sources into a flow of Ctx values, mapped by a wrapping collector
 * rather than the map operator.
 */
package tv.own.owntv.features.customize

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.repository.ActiveProfileSources

internal class CustomizeCtxMap(
    private val upstream: Flow<ActiveProfileSources>,
) : Flow<CustomizeItemsViewModel.Ctx> {
    override suspend fun collect(collector: FlowCollector<CustomizeItemsViewModel.Ctx>) {
        // Each collection subscribes to upstream anew.
        upstream.collect(CustomizeCtxMapCollector(downstream = collector))
    }
}
