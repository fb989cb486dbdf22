/*
 * Converts each emitted ActiveProfileSources into a CustomizeViewModel.Ctx holding its profileId
 * and sources, then passes it to the wrapped collector.
 */
package tv.own.owntv.features.customize

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.repository.ActiveProfileSources

internal class CustomizeViewModelMappedCollector(
    private val collector: FlowCollector<CustomizeViewModel.Ctx>,
) : FlowCollector<ActiveProfileSources> {
    override suspend fun emit(value: ActiveProfileSources) {
        collector.emit(CustomizeViewModel.Ctx(value.profileId, value.sources))
    }
}
