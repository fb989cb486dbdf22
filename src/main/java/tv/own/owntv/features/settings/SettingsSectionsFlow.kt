/*
 * Wraps a Flow<Set<String>> so that collecting it yields sets of MainSection, with each set
 * converted by SettingsSectionsCollector.
 */
package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.nav.MainSection

/**
 * Поток: Flow<Set<String>> -> Flow<Set<MainSection>>
 */
class SettingsSectionsFlow(
    private val flow: Flow<Set<String>>,
    private val viewModel: SettingsViewModel
) : Flow<Set<MainSection>> {
    /**
     * Each collect call starts a new collection of the source flow and hands the view model on
     * unchanged.
     */
    override suspend fun collect(collector: FlowCollector<Set<MainSection>>) {
        flow.collect(SettingsSectionsCollector(collector, viewModel))
    }
}
