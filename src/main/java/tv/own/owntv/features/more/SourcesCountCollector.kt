/*
 * Collector that forwards only the size of each sources value downstream, so SourcesCountFlow
 * emits source counts.
 */
package tv.own.owntv.features.more

import kotlinx.coroutines.flow.FlowCollector

import tv.own.owntv.core.repository.ActiveProfileSources

internal class SourcesCountCollector(
        private val downstream: FlowCollector<Int>,
    ) : FlowCollector<ActiveProfileSources> {
        override suspend fun emit(value: ActiveProfileSources) {
            downstream.emit(value.sources.size)
        }
    }
