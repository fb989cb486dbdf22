/*
 * Exposes a flow of ActiveProfileSources as a cold flow of Ctx: each collect call collects the
 * source flow again, converting every value through CustomizeViewModelMappedCollector.
 */
package tv.own.owntv.features.customize

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.repository.ActiveProfileSources

internal class CustomizeViewModelMappedFlow(
    private val flow: Flow<ActiveProfileSources>,
) : Flow<CustomizeViewModel.Ctx> {
    override suspend fun collect(collector: FlowCollector<CustomizeViewModel.Ctx>) {
        flow.collect(CustomizeViewModelMappedCollector(collector))
    }
}
