package tv.own.owntv.features.home

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.TrendingItemEntity

// Requests a home data reload on every trending list emission, ignoring
// the value.
internal class TrendingReloadCollector<T>(private val model: HomeViewModel) :
    FlowCollector<List<TrendingItemEntity>> {
    override suspend fun emit(value: List<TrendingItemEntity>) {
        // Every emission, even an empty or repeated list, sends one null reload request.
        model.reloadRequests.emit(null)
    }
}
