package tv.own.owntv.features.customize

import kotlinx.coroutines.flow.FlowCollector

/** True for each list of ordered context keys that holds the category's own key. */
internal class HasOrderCollector(
    private val downstream: FlowCollector<Boolean>,
    private val info: CustomizeItemsViewModel.CatInfo,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        downstream.emit(info.contextKey in value)
    }
}
