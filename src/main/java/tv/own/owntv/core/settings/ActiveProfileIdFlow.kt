/*
 * Presents a nullable-id flow as a non-null Long flow; each collect call wraps the downstream
 * collector in ActiveProfileIdCollector.
 */
package tv.own.owntv.core.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Active profile id, or -1 when none. */
class ActiveProfileIdFlow(
    private val source: Flow<Long?>,
) : Flow<Long> {

    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(ActiveProfileIdCollector(collector))
    }
}
