package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.dao.CategoryItemCount
import tv.own.owntv.core.live.LiveKey

/** Adapts a stream of per-category counts to a key→count map. */
internal class RailCountsMapFlow(
    private val upstream: Flow<List<CategoryItemCount>>,
) : Flow<Map<LiveKey, Int>> {
    /**
     * Each collect subscribes upstream afresh, so every collector receives its own independent
     * stream of maps.
     */
    override suspend fun collect(collector: FlowCollector<Map<LiveKey, Int>>) {
        upstream.collect(RailCountsMapCollector(collector))
    }
}
