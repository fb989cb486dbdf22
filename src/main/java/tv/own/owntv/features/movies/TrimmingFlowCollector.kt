/*
 * Forwards each value trimmed. A value that is not a non-null String makes the cast throw.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector

class TrimmingFlowCollector<T>(private val downstream: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) = downstream.emit((value as String).trim())
}
