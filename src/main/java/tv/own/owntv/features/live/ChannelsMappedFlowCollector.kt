/*
 * Filters and renames each emitted page of channels by the current customization state, and passes
 * pages through unchanged when nothing is customized.
 */
package tv.own.owntv.features.live

import androidx.paging.PagingData
import androidx.paging.filter
import androidx.paging.map
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.live.LiveKey

internal class ChannelsMappedFlowCollector(
    private val downstream: FlowCollector<PagingData<ChannelEntity>>,
    private val state: LiveViewModel.CustState,
    private val key: LiveKey,
    private val model: LiveViewModel,
) : FlowCollector<PagingData<ChannelEntity>> {
    override suspend fun emit(value: PagingData<ChannelEntity>) {
        val data = value
        // State is read again on every emit, so each page uses whatever customizations hold at
        // that moment.
        val cust = state.cust
        val cats = state.hiddenCats
        val movedFrom = cust.movedFromOrigin
        // The filter and rename runs if any of the four collections is non-empty: hidden items,
        // item names, hidden categories or moved channels.
        val mapped = if (!cust.hiddenItems.isEmpty() || !cust.itemNames.isEmpty() ||
                !cats.isEmpty() || !movedFrom.isEmpty()) {
                data
                    .filter { isChannelShown(it, cust, cats, key, movedFrom, model) }
                    .map { renameChannel(it, cust) }
            } else data
        downstream.emit(mapped)
    }
}
