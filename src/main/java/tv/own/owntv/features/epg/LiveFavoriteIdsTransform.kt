package tv.own.owntv.features.epg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.model.MediaType

/** IDs of live channels the user has favourited (empty for a negative source id). */
class LiveFavoriteIdsTransform(private val viewModel: EpgViewModel) :
    suspend (FlowCollector<List<Long>>, Long) -> Unit {
    override suspend fun invoke(collector: FlowCollector<List<Long>>, value: Long) {
        // Negative ids emit one empty list and complete without touching favoriteDao; other ids
        // observe only LIVE favourites.
        val flow: Flow<List<Long>> =
            if (value < 0L) flowOf(emptyList()) else viewModel.favoriteDao.observeFavoriteIds(value, MediaType.LIVE)
        collector.emitAll(flow)
    }
}
