/*
 * Cold adapter: each collect starts a fresh collection of the upstream and wraps the downstream
 * collector in ChannelIdMapCollector.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.ChannelEntity

// Maps each upstream channel to its id.
class ChannelIdFlow(
    private val upstream: Flow<ChannelEntity>,
) : Flow<Long> {
    /**
     * Exceptions and cancellation from upstream pass through unchanged, since collection only
     * delegates.
     */
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(ChannelIdMapCollector(collector))
    }
}
