/*
 * Applies the mapping function to each incoming snapshot and emits its result, null included,
 * downstream.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PrefsFlowCollector<E>(
    private val collector: FlowCollector<E?>,
    private val callee: (Preferences) -> E?,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The function runs inside emit, once per snapshot, on the collecting coroutine.
        collector.emit(callee.invoke(value))
    }
}
