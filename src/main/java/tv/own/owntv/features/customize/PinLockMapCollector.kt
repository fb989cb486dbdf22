/*
 * Wraps each emitted string in a PinLock whose first argument is always true, then passes it
 * downstream.
 */
package tv.own.owntv.features.customize

import kotlinx.coroutines.flow.FlowCollector

internal class PinLockMapCollector(
    private val downstream: FlowCollector<CustomizeViewModel.PinLock>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        downstream.emit(CustomizeViewModel.PinLock(true, value))
    }
}
