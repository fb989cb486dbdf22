/*
 * Receives a collector and an active-profile sources value, then forwards every favourite-lists
 * value that FavouriteListsFlow builds for the model and those sources.
 */
package tv.own.owntv.features.more

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

import tv.own.owntv.core.repository.ActiveProfileSources

/**
 * Switches to the favourite-lists flow for the latest active-profile sources.
 */
internal class FavouritesFlatMapLatest(private val model: MoreCountsViewModel) :
    suspend (FlowCollector<FavouriteLists>, ActiveProfileSources) -> Unit {
    override suspend fun invoke(collector: FlowCollector<FavouriteLists>, sources: ActiveProfileSources) {
        val flow = flow<FavouriteLists> { emitAll(FavouriteListsFlow(model, sources)) }
        // This suspends until the inner flow completes or the caller is cancelled.
        collector.emitAll(flow)
    }
}
