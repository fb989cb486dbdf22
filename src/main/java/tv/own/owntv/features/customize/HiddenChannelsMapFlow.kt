/*
 * Views a section customizations flow as a flow of its hidden item maps.
 */
package tv.own.owntv.features.customize

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.customize.SectionCustomizations

internal class HiddenChannelsMapFlow(
    private val source: Flow<SectionCustomizations>,
) : Flow<Map<String, String>> {
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        // Every collect re-collects the source through a new mapping collector.
        source.collect(HiddenChannelsMapCollector(collector))
    }
}
