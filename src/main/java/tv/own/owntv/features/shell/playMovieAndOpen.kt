package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState

import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.movies.MovieViewModel
import tv.own.owntv.player.OwnTVPlayer

/**
 * Plays the film [id] from [pos]. If it starts and no external player is on, opens the fullscreen
 * player for the Movies section.
 */
suspend fun playMovieAndOpen(
    movieVm: MovieViewModel, id: Long, pos: Long, selectedSection: MainSection,
    homeVm: HomeViewModel, liveVm: LiveViewModel, subtitleController: SubtitleController,
    player: OwnTVPlayer, restoreFocus: MutableState<Boolean>, zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
) {
    // Suspends until the view model reports whether the film started playing at pos.
    val played = movieVm.playByIdAsync(id, pos)
    // If playback did not start, or an external player is on, the fullscreen player stays closed.
    if (!played || movieVm.externalPlayerOn.value) return
    openFullscreen(selectedSection, homeVm, liveVm, subtitleController, player, restoreFocus, zapSource, playerMode, MainSection.MOVIES)
}
