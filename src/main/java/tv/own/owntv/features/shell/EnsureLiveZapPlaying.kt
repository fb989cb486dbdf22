/*
 * Starts a live channel by id, optionally with a zap list of channels, and opens fullscreen under
 * the live TV section when the start succeeds; it differs from ensureLivePlaying only in passing
 * that list.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.player.OwnTVPlayer

internal suspend fun ensureLiveZapPlaying(
    zap: List<ChannelEntity>,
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
    // An empty zap list falls back to the single-argument overload, so the list overload is only
    // ever called with at least one channel.
    val ok = if (zap.isEmpty()) {
        liveVm.ensurePlayingByIdAsync(id)
    } else {
        liveVm.ensurePlayingByIdAsync(id, zap)
    }
    if (ok) {
        openFullscreen(
            selectedSection, homeVm, liveVm, subtitleController, player,
            restoreFocus, zapSource, playerMode, MainSection.LIVE_TV
        )
    }
}
