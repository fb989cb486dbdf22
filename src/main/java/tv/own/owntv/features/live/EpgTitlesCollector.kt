package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.parser.XtEpgEntry

/** Emits the titles of the non-null EPG entries, keyed by id. */
class EpgTitlesCollector<T : Any?>(
    private val collector: FlowCollector<Map<Long, String>>,
) : FlowCollector<T> {
    /**
     * Drops null entries: {1 to a, 2 to null} emits {1 to a.title}; an all-null input emits an
     * empty map.
     */
    override suspend fun emit(value: T) {
        collector.emit(
            (value as Map<Long, XtEpgEntry?>)
                .mapNotNull { (id, entry) -> entry?.let { id to it.title } }
                .toMap(),
        )
    }
}
