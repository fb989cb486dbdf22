/*
 * Maps a string flow to a PinLock flow; each collect re-collects the source through a new
 * PinLockMapCollector.
 */
package tv.own.owntv.features.customize

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PinLockMapFlow(
    private val source: Flow<String>,
) : Flow<CustomizeViewModel.PinLock> {
    override suspend fun collect(collector: FlowCollector<CustomizeViewModel.PinLock>) {
        source.collect(PinLockMapCollector(collector))
    }
}
