package tv.own.owntv.features.more

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import tv.own.owntv.core.repository.ActiveProfileSources

/**
 * Maps each active-profile sources value to the number of sources it holds.
 */
internal class SourcesCountFlow(
    private val upstream: Flow<ActiveProfileSources>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each upstream value becomes one count downstream; collection ends when the upstream
        // completes.
        val delegate = upstream.collect(SourcesCountCollector(collector))
        return delegate
    }
}
