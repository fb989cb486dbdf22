package tv.own.owntv.features.customize

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Collects the observed context keys through [HasOrderCollector] for the given category. */
internal class HasOrderFlow(
    private val flow: Flow<List<String>>,
    private val info: CustomizeItemsViewModel.CatInfo,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each observed key list goes to HasOrderCollector, which alone decides what Booleans
        // reach collector.
        flow.collect(HasOrderCollector(collector, info))
    }
}
