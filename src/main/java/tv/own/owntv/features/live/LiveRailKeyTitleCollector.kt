/*
 * Turns each emitted rail item list into key and label pairs for Folder and Custom keys only, and
 * passes that list to the downstream collector.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.live.LiveKey

class LiveRailKeyTitleCollector<T>(
    private val downstream: FlowCollector<List<Pair<LiveKey, String>>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast checks only that the value is a List.
        val items = value as List<LiveRailItem>
        // Only Folder and Custom keys pass, in their original order.
        downstream.emit(
            items.filter { it.key is LiveKey.Folder || it.key is LiveKey.Custom }
                .map { it.key to it.label },
        )
    }
}
