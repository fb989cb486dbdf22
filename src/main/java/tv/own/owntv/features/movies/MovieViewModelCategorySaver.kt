/*
 * Saves each emitted category key, serialized, as the last movies category, but only while the
 * model has no locked key.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.live.serialize

class MovieViewModelCategorySaver(private val model: MovieViewModel) : FlowCollector<LiveKey> {
    override suspend fun emit(value: LiveKey) {
        if (model.lockedKey == null) model.settings.setLastMoviesCategory(serialize(value))
    }
}
