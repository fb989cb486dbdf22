/*
 * Forwards each nullable profile id downstream as a plain Long, substituting -1 for null.
 */
package tv.own.owntv.core.settings

import kotlinx.coroutines.flow.FlowCollector

class ActiveProfileIdCollector(
    private val collector: FlowCollector<Long>,
) : FlowCollector<Long?> {

    override suspend fun emit(value: Long?) {
        collector.emit(value ?: -1L)
    }
}
