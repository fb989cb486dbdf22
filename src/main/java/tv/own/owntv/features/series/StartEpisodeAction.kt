/*
 * Captures an episode and the startEpisode callback; invoking this zero-argument function hands
 * that episode to startEpisode.
 */
package tv.own.owntv.features.series

import tv.own.owntv.core.database.entity.EpisodeEntity

internal class StartEpisodeAction(
    private val startEpisode: (EpisodeEntity) -> Unit,
    private val ep: EpisodeEntity,
) : () -> Unit {
    override fun invoke() {
        startEpisode(ep)
    }
}
