/*
 * Wraps a string flow so that collectors receive trimmed values, with each collect call reading
 * the source through a new TrimmedStringCollector.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TrimmedStringFlow(
    private val flow: Flow<String>
) : Flow<String> {

    override suspend fun collect(
        collector: FlowCollector<String>
    ) {
        flow.collect(
            TrimmedStringCollector(
                collector
            )
        )
    }
}
