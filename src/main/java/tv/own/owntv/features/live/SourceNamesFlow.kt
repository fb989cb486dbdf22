/*
 * Maps each Ctx to its source names through SourceNamesCollector, which emits an empty map unless
 * more than one name exists.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SourceNamesFlow(
    private val source: Flow<LiveViewModel.Ctx>,
) : Flow<Map<Long, String>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, String>>) {
        source.collect(SourceNamesCollector(collector))
    }
}
