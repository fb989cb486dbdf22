/*
 * Narrows a stream of preference snapshots to the value stored under one key.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PositionFlow<T : Any>(
    private val flow: Flow<Preferences>,
    private val key: Preferences.Key<T>,
) : Flow<T?> {
    override suspend fun collect(collector: FlowCollector<T?>) {
        // Each collect starts a fresh collection of the source, and an absent key arrives
        // downstream as null.
        flow.collect(PositionFlowCollector(collector, key))
    }
}
