/*
 * Suspends until the model's rail-items flow emits a list that holds an item with the given key,
 * then returns that list.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.features.live.LiveRailItem

class MovieViewModelRailLookup(
    private val model: MovieViewModel,
    private val key: LiveKey,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<LiveRailItem> {
        val contains = MovieViewModelRailContainsKey(key)
        return model.railItems.first { contains(it) }
    }
}
