/*
 * Emits each upstream string trimmed, one output per input, in upstream order.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TrimmedStringFlow(
    private val flow: Flow<String>
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        // "  a b " becomes "a b"; all-whitespace strings become empty rather than being dropped.
        flow.collect { value ->
            collector.emit(value.trim())
        }
    }
}
