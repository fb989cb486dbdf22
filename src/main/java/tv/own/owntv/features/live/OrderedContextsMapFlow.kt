/*
 * Exposes a flow of string lists as a flow of de-duplicated sets.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OrderedContextsMapFlow(
    private val upstream: Flow<List<String>>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Every collect re-collects upstream through a fresh adapter.
        upstream.collect(OrderedContextsMapCollector(collector))
    }
}
