/*
 * Presents an untyped upstream flow as a flow of UI import states.
 */
package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ImportStateUiFlow(
    private val upstream: Flow<Any?>,
    private val model: SettingsViewModel,
) : Flow<SettingsViewModel.ImportState> {
    /**
     * Each collect call collects upstream once, through a new ImportStateUiCollector that converts
     * values with the model.
     */
    override suspend fun collect(collector: FlowCollector<SettingsViewModel.ImportState>) =
        upstream.collect(ImportStateUiCollector(collector, model))
}
