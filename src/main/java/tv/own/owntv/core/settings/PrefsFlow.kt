/*
 * Maps every preference snapshot through a caller-supplied function, which can read any keys, and
 * passes on its result.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrefsFlow<E>(
    private val flow: Flow<Preferences>,
    private val callee: (Preferences) -> E?,
) : Flow<E?> {
    override suspend fun collect(collector: FlowCollector<E?>) {
        flow.collect(PrefsFlowCollector(collector, callee))
    }
}
