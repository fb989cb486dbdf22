/*
 * Forwards each list as a set, so duplicates collapse and empty lists become empty sets.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector

internal class ListToSetCollector<T>(
    private val collector: FlowCollector<Set<T>>
) : FlowCollector<List<T>> {

    override suspend fun emit(value: List<T>) {
        collector.emit(value.toSet())
    }
}
