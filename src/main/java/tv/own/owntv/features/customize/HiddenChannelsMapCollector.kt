/*
 * Forwards each section customizations value downstream as just its hidden items map, one emission
 * per incoming value.
 */
package tv.own.owntv.features.customize

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.customize.SectionCustomizations

internal class HiddenChannelsMapCollector(
    private val downstream: FlowCollector<Map<String, String>>,
) : FlowCollector<SectionCustomizations> {
    override suspend fun emit(value: SectionCustomizations) {
        downstream.emit(value.hiddenItems)
    }
}
