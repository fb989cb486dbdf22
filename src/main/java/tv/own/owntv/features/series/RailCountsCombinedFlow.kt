/*
 * Merges several flows of key-to-count maps into one flow: each time any source emits, the latest
 * map from every source is copied into a new map and sent downstream.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE") // combineInternal is internal to kotlinx.coroutines

package tv.own.owntv.features.series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal
import tv.own.owntv.core.live.LiveKey

class RailCountsCombinedFlow(
    private val flowArray: Array<Flow<Map<LiveKey, Int>>>,
) : Flow<Map<LiveKey, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<LiveKey, Int>>) {
        collector.combineInternal(flowArray, { arrayOfNulls<Map<LiveKey, Int>>(flowArray.size) }) { values ->
            val map = LinkedHashMap<LiveKey, Int>(values.size.coerceAtLeast(16))
            // Maps are merged in array order, so when two sources share a key, the later source's
            // count wins.
            for (v in values) {
                map.putAll(v)
            }
            emit(map)
        }
    }
}
