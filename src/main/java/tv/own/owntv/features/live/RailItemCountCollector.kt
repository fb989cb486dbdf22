package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.live.LiveKey

/** Wraps each count emitted for a rail item in a single-entry map keyed by that item. */
internal class RailItemCountCollector<T>(
    private val collector: FlowCollector<Map<LiveKey, Int>>,
    private val item: LiveRailItem,
) : FlowCollector<T> {
    /**
     * Each value must be a Number or the cast throws; toInt truncates.
     */
    override suspend fun emit(value: T) = collector.emit(mapOf(item.key to (value as Number).toInt()))
}
