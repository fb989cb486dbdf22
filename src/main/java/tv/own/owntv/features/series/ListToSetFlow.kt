/*
 * Exposes a flow of id lists as a flow of sets by collecting the source through a
 * ListToSetCollector.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ListToSetFlow(
    private val flow:
        Flow<List<Long>>
) : Flow<Set<Long>> {

    override suspend fun collect(
        collector:
            FlowCollector<Set<Long>>
    ) {
        // Each call to collect starts its own collection of the source flow.
        flow.collect(
            ListToSetCollector(
                collector
            )
        )
    }
}
