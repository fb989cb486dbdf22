/*
 * Receives channels and emits only each channel's id downstream, which is how ChannelIdFlow
 * projects channels to ids.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.ChannelEntity

class ChannelIdMapCollector(
    private val collector: FlowCollector<Long>,
) : FlowCollector<ChannelEntity> {
    override suspend fun emit(value: ChannelEntity) = collector.emit(value.id)
}
