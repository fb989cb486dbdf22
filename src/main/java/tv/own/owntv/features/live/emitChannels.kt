/*
 * Builds a paged stream of live channel rows from the destructured arguments and forwards every
 * value it yields into the caller's collector.
 */
package tv.own.owntv.features.live

import androidx.paging.Pager
import androidx.paging.PagingConfig
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun LiveViewModel.emitChannels(collector: FlowCollector<Any?>, args: LiveViewModel.Args) {
    val (key, ctx, s, mode, state) = args
    // Pages hold 80 items, loading starts 40 items from an edge, and the first load is 120; 400
    // stays above the 160 minimum (80 + 2×40) that the paging library requires.
    val flow = Pager(
        config = PagingConfig(
            pageSize = 80,
            prefetchDistance = 40,
            initialLoadSize = 120,
            maxSize = 400,
        ),
        pagingSourceFactory = channelPagingSourceFactory(key, ctx, s, mode),
    ).flow.mapChannelRows(state, key)
    collector.emitAll(flow)
}
