package tv.own.owntv.features.more

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

import tv.own.owntv.core.repository.ActiveProfileSources

/**
 * Switches to the favourite-lists flow for the latest active-profile sources.
 */
private class FavouritesFlatMapLatest(private val model: MoreCountsViewModel) :
    suspend FlowCollector<Int>.(ActiveProfileSources) -> Unit {
    /**
     * Emits every count from the favourite-lists flow for these sources, and suspends until that
     * flow completes or collection is cancelled.
     */
    override suspend fun invoke(collector: FlowCollector<Int>, sources: ActiveProfileSources) {
        val flow = flow<Int> { emitAll(FavouriteListsFlow(model, sources)) }
        collector.emitAll(flow)
    }
}
