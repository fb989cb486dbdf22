/*
 * Forwards only the value of each IndexedValue to the wrapped collector, discarding its index.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector

internal class IndexedValueMappedCollector<T>(
    private val collector: FlowCollector<T>
) : FlowCollector<IndexedValue<T>> {

    override suspend fun emit(value: IndexedValue<T>) {
        collector.emit(value.value)
    }
}
