package tv.own.owntv.features.sports

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits whether each list from the upstream is non-empty. */
internal class SportsViewModelNonEmptyFlow(private val upstream: Flow<List<*>>) : Flow<Boolean> {
    /**
     * Each upstream list emits a value; an empty list emits false, not nothing.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        upstream.collect({ value -> collector.emit(value.isNotEmpty()) })
}
