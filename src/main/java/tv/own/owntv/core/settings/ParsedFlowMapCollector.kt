package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that maps each emitted [Preferences] snapshot to
 * the current value of [key] and forwards it to [collector].
 */
internal class ParsedFlowMapCollector<T : Any>(
    private val collector: FlowCollector<T?>,
    private val key: Preferences.Key<T>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null when the key is absent. An unchanged value is still re-emitted for every
        // snapshot.
        collector.emit(value[key])
    }
}
