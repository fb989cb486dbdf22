/*
 * Exposes any flow as a Flow of HashMap<Long, String>, with SettingsHashMapCollector and the view
 * model doing the conversion.
 */
package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Поток: Flow -> Flow<HashMap<Long, String>>
 */
class SettingsHashMapFlow(
    private val flow: Flow<*>,
    private val viewModel: SettingsViewModel
) : Flow<HashMap<Long, String>> {
    /**
     * Nothing runs until collect is called, and each call starts a fresh collection of the source
     * flow.
     */
    override suspend fun collect(collector: FlowCollector<HashMap<Long, String>>) {
        flow.collect(SettingsHashMapCollector(collector, viewModel))
    }
}
