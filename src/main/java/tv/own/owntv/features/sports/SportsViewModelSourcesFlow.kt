package tv.own.owntv.features.sports

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.repository.ActiveProfileSources

/** Emits id and name pairs of the active profile's sources that sync live. */
internal class SportsViewModelSourcesFlow(private val upstream: Flow<ActiveProfileSources>) : Flow<List<Pair<Long, String>>> {
    override suspend fun collect(collector: FlowCollector<List<Pair<Long, String>>>) =
        upstream.collect({ value ->
            val syncedSources = value.sources.filter { it.syncLive }
            // Every upstream value yields a list, empty when no source syncs live, keeping the
            // upstream order.
            collector.emit(syncedSources.map { it.id to it.name })
        })
}
