package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect starts a new collection of the upstream preferences flow, with nothing cached or
 * shared.
 */
class ParsedFlowMap<E>(
    private val flow: Flow<Preferences>,
    private val callee: (Preferences) -> E?,
) : Flow<E?> {
    override suspend fun collect(collector: FlowCollector<E?>) {
        // Maps each upstream value through callee before passing it on.
        flow.collect { value -> collector.emit(callee.invoke(value)) }
    }
}
