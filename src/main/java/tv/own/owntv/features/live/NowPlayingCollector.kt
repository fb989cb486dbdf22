/*
 * Drops the ids whose EPG entry is null from each upstream map and emits the rest downstream.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.parser.XtEpgEntry

/** Emits the non-null EPG entries, keyed by id. */
class NowPlayingCollector<T : Any?>(
    private val collector: FlowCollector<Map<Long, XtEpgEntry>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast checks only that value is a Map, so {1 to a, 2 to null} becomes {1 to a}.
        collector.emit((value as Map<Long, XtEpgEntry?>).mapNotNull { (id, entry) -> entry?.let { id to it } }.toMap())
    }
}
