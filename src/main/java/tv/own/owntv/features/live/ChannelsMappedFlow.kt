/*
 * Wraps an upstream stream of channel pages so that each emitted page passes through
 * ChannelsMappedFlowCollector before reaching the real collector.
 */
package tv.own.owntv.features.live

import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.live.LiveKey

internal class ChannelsMappedFlow(
    private val upstream: Flow<PagingData<ChannelEntity>>,
    private val state: LiveViewModel.CustState,
    private val key: LiveKey,
    private val model: LiveViewModel,
) : Flow<PagingData<ChannelEntity>> {
    override suspend fun collect(downstream: FlowCollector<PagingData<ChannelEntity>>) {
        // Each collect wraps the downstream collector, so filtering and renaming apply to every
        // page.
        upstream.collect(ChannelsMappedFlowCollector(downstream, state, key, model))
    }
}
