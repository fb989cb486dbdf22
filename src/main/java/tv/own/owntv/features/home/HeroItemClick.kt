/*
 * Turns a click on a hero item into the matching play callback. Movies and series episodes pass
 * their ids and saved position, while a live channel passes its id along with the current recent
 * live list from the UI state.
 */
package tv.own.owntv.features.home

import androidx.compose.runtime.State
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.home.HeroItem

internal class HeroItemClick(
    private val onPlayMovie: (Long, Long) -> Unit,
    private val onPlayEpisode: (Long, Long, Long) -> Unit,
    private val onPlayChannel: (Long, List<ChannelEntity>) -> Unit,
    private val state: State<HomeUiState>
) : (HeroItem) -> Unit {
    override fun invoke(item: HeroItem) {
        when (item) {
            is HeroItem.MovieHero ->
                onPlayMovie(item.movie.id, item.positionMs)
            is HeroItem.SeriesHero ->
                onPlayEpisode(item.series.id, item.episode.id, item.positionMs)
            is HeroItem.LiveHero ->
                onPlayChannel(item.channel.id, state.value.recentLive)
        }
    }
}
