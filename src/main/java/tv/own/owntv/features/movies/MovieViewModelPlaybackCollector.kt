/*
 * Watches a playing flag and saves progress the moment it goes from true to false, storing each
 * value in the shared ref.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

class MovieViewModelPlaybackCollector(
    private val wasPlaying: Ref.BooleanRef,
    private val model: MovieViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (wasPlaying.element && !value) model.saveProgressNow()
        wasPlaying.element = value
    }
}
