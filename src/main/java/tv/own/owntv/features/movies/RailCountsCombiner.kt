/*
 * Merges the latest rail-count maps into one map and emits it to the collector.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector

import tv.own.owntv.core.live.LiveKey

class RailCountsCombiner : suspend (FlowCollector<Map<LiveKey, Int>>, Array<Map<LiveKey, Int>>) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<Map<LiveKey, Int>>,
        maps: Array<Map<LiveKey, Int>>
    ) {
        // Later array entries override earlier ones on shared keys, so [{a=1}, {a=2, b=3}] emits
        // {a=2, b=3}.
        collector.emit(maps.fold(emptyMap()) { acc, map -> acc + map })
    }
}
