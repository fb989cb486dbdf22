/*
 * Turns a stream of preferences snapshots into a stream of one key's value, which is null while
 * the key is unset.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ParsedFlowMap<T : Any>(
    private val upstream: Flow<Preferences>,
    private val key: Preferences.Key<T>,
) : Flow<T?> {
    override suspend fun collect(collector: FlowCollector<T?>) {
        // Emits once per upstream snapshot, so unchanged values repeat.
        upstream.collect(ParsedFlowMapCollector(collector, key))
    }
}
