/*
 * Plays a movie by id from a given position, then opens fullscreen under the movies section unless
 * the movie view model's externalPlayerOn flag is set.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.movies.MovieViewModel
import tv.own.owntv.player.OwnTVPlayer

internal suspend fun playMovieThenFullscreen(
    movieVm: MovieViewModel,
    id: Long,
    pos: Long,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    liveVm: LiveViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>
) {
    val ok = movieVm.playByIdAsync(id, pos)
    // Both checks are needed: a failed start opens nothing, and when externalPlayerOn is true
    // playback is left as started without calling openFullscreen.
    if (ok && !movieVm.externalPlayerOn.value) {
        openFullscreen(
            selectedSection, homeVm, liveVm, subtitleController, player,
            restoreFocus, zapSource, playerMode, MainSection.MOVIES
        )
    }
}
