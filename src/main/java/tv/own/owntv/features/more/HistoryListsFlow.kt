package tv.own.owntv.features.more

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.repository.ActiveProfileSources

/** Flow body that loads the history lists for the given sources and emits them once. */
internal class HistoryListsFlow(private val model: MoreCountsViewModel, private val sources: ActiveProfileSources) : Flow<HistoryLists> {
    /**
     * Emits once per sources value; fresh lists need upstream to run this again.
     */
    override suspend fun collect(collector: FlowCollector<HistoryLists>) {
        collector.emit(model.loadHistory(sources))
    }
}
