/*
 * Forwards each preference snapshot as its value for one key, so a missing key emits null rather
 * than failing.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PositionFlowCollector<T>(
    private val collector: FlowCollector<T?>,
    private val key: Preferences.Key<T>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[key])
    }
}
