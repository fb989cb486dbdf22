/*
 * Maps each emitted ActiveProfileSources to a Ctx that holds its profile id and sources, then
 * forwards it to the downstream collector within the same emit call.
 */
package tv.own.owntv.features.customize

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.repository.ActiveProfileSources

internal class CustomizeCtxMapCollector(
    private val downstream: FlowCollector<CustomizeItemsViewModel.Ctx>,
) : FlowCollector<ActiveProfileSources> {
    override suspend fun emit(value: ActiveProfileSources) {
        downstream.emit(
            value = CustomizeItemsViewModel.Ctx(
                value.profileId,
                value.sources,
            ),
        )
    }
}
