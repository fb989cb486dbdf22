/*
 * Plays a series episode, given by series id and episode id, from a given position through the
 * series view model's home entry point, and on success opens fullscreen under the series section.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.series.SeriesViewModel
import tv.own.owntv.player.OwnTVPlayer

internal suspend fun playSeriesThenFullscreen(
    seriesVm: SeriesViewModel,
    seriesId: Long,
    epId: Long,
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
    val ok = seriesVm.playFromHomeAsync(seriesId, epId, pos)
    // externalPlayerOn is read only after the start call returns, so its value at that moment
    // decides whether openFullscreen runs.
    if (ok && !seriesVm.externalPlayerOn.value) {
        openFullscreen(
            selectedSection, homeVm, liveVm, subtitleController, player,
            restoreFocus, zapSource, playerMode, MainSection.SERIES
        )
    }
}
