/*
 * Adapts a typed collector to take untyped values, running each value through transform before
 * forwarding it.
 */
package tv.own.owntv.core.settings

import kotlinx.coroutines.flow.FlowCollector

internal class TransformingFlowCollector<T>(
    private val collector: FlowCollector<T>,
    val transform: (Any?) -> T,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit(transform(value))
    }
}
