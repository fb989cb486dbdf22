package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState

import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.player.OwnTVPlayer

/**
 * Makes sure the channel [id] is playing and, if it is, opens the fullscreen player for the
 * Sports section.
 */
suspend fun playLiveAndOpen(
    liveVm: LiveViewModel, id: Long, selectedSection: MainSection,
    homeVm: HomeViewModel, subtitleController: SubtitleController,
    player: OwnTVPlayer, restoreFocus: MutableState<Boolean>, zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
) {
    // Ensures rather than restarts, so a channel that is already playing counts as played.
    val played = liveVm.ensurePlayingByIdAsync(id)
    // Unlike films and series, there is no external-player check: any started channel opens
    // fullscreen.
    if (!played) return
    openFullscreen(selectedSection, homeVm, liveVm, subtitleController, player, restoreFocus, zapSource, playerMode, MainSection.SPORTS)
}
