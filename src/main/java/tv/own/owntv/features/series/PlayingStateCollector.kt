package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Observer del estado de reproducción del player: en cada transición
 * true→false guarda al momento el progreso del episodio.
 */
class PlayingStateCollector(
    private val wasPlaying: Ref.BooleanRef,
    private val model: SeriesViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Saves only on a playing-to-stopped edge; repeated false values and false-to-true changes
        // never save.
        if (wasPlaying.element && !value) {
            model.saveEpisodeProgressNow()
        }
        wasPlaying.element = value
    }
}
