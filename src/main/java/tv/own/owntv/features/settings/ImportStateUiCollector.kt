/*
 * Turns raw import-state values from an untyped flow into the view model's UI import state and
 * passes each one downstream.
 */
package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.setup.SourceImporter

class ImportStateUiCollector(
    private val downstream: FlowCollector<SettingsViewModel.ImportState>,
    private val model: SettingsViewModel,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A null or non-SourceImporter.ImportState value makes this cast throw.
        downstream.emit(model.toUi(value as SourceImporter.ImportState))
    }
}
