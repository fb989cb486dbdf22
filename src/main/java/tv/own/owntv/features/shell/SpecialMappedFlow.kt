package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold like its upstream: every collect starts a new upstream collection through a fresh
 * LongMapCollector.
 */
class SpecialMappedFlow(private val upstream: Flow<Any?>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(LongMapCollector(collector))
    }
}
