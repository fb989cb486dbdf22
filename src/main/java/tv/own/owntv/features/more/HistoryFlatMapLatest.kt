/*
 * Receives a collector and an active-profile sources value, then forwards every history-lists
 * value that HistoryListsFlow builds for the model and those sources.
 */
package tv.own.owntv.features.more

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

import tv.own.owntv.core.repository.ActiveProfileSources

/** Switches to the history-lists flow for the latest active-profile sources. */
internal class HistoryFlatMapLatest(private val model: MoreCountsViewModel) :
    suspend (FlowCollector<HistoryLists>, ActiveProfileSources) -> Unit {
    override suspend fun invoke(collector: FlowCollector<HistoryLists>, sources: ActiveProfileSources) {
        val flow = flow<HistoryLists> { emitAll(HistoryListsFlow(model, sources)) }
        // This suspends until the inner flow completes or the caller is cancelled.
        collector.emitAll(flow)
    }
}
