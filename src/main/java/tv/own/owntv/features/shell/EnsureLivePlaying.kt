/*
 * Starts live playback of one channel by id and, only if that start reports success, passes all
 * the shell state holders to openFullscreen tagged with the live TV section.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.player.OwnTVPlayer

internal suspend fun ensureLivePlaying(
    liveVm: LiveViewModel,
    id: Long,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>
) {
    // A false result skips openFullscreen, leaving the current screen and all passed state
    // untouched.
    val ok = liveVm.ensurePlayingByIdAsync(id)
    if (ok) {
        openFullscreen(
            selectedSection, homeVm, liveVm, subtitleController, player,
            restoreFocus, zapSource, playerMode, MainSection.LIVE_TV
        )
    }
}
