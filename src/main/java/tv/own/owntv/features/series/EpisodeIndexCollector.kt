/*
 * For each emitted episode index in the playing queue, records that episode as playing, with its
 * profile and engine pin key. It then points the subtitle controller at that episode.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector

import tv.own.owntv.core.player.enginePinKey

class EpisodeIndexCollector(private val model: SeriesViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val queue = model.playingQueue ?: return
        // With no queue, or an index outside the episode list, nothing changes and the previous
        // reference stays.
        val ep = queue.episodes.getOrNull(value) ?: return
        model.playingEpisodeRef = SeriesViewModel.PlayingEpisodeRef(
            ep,
            queue.profileId,
            enginePinKey(queue.show.sourceId, "EPISODE", ep.remoteId),
        )
        // Informa al controlador de subtítulos del episodio que pasa a reproducirse.
        model.subtitleController.setEpisode(queue.profileId, queue.show, ep, queue.parentTmdbId)
    }
}
