package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector

// Merges all count maps into one, later maps overriding earlier keys, and emits it.
internal suspend fun <K, V> emitCombinedCounts(collector: FlowCollector<Map<K, V>>, maps: Array<Map<K, V>?>) {
    var result: Map<K, V> = emptyMap()
    for (map in maps) {
        // A null slot throws NullPointerException here, so every map must already be present.
        result = result + map!!
    }
    collector.emit(result)
}
