/*
 * Visible only in this file, it works like StartEpisodeAction: invoking it passes the captured
 * episode to startEpisode.
 */
package tv.own.owntv.features.series

import tv.own.owntv.core.database.entity.EpisodeEntity

private class StartEpisodeTapAction(
    private val startEpisode: (EpisodeEntity) -> Unit,
    private val ep: EpisodeEntity,
) : () -> Unit {
    override fun invoke() {
        startEpisode(ep)
    }
}
