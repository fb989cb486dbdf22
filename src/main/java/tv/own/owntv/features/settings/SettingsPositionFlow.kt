/*
 * Wraps a Flow<String> so that collecting it yields MiniPlayerPosition values, with each string
 * passing through SettingsPositionCollector.
 */
package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.player.MiniPlayerPosition

/**
 * Поток: Flow<String> -> Flow<MiniPlayerPosition>
 */
class SettingsPositionFlow(private val flow: Flow<String>) : Flow<MiniPlayerPosition> {
    /**
     * Each collect call starts a new collection of the source flow.
     */
    override suspend fun collect(collector: FlowCollector<MiniPlayerPosition>) {
        flow.collect(SettingsPositionCollector(collector))
    }
}
