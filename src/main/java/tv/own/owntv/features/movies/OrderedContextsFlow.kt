/*
 * Re-emits each list from the wrapped flow as a set, converting through
 * OrderedContextsMapCollector on every collect.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OrderedContextsFlow(
    private val flow: Flow<List<String>>
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        flow.collect(OrderedContextsMapCollector(collector))
    }
}
