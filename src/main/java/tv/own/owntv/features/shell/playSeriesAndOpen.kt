package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState

import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.series.SeriesViewModel
import tv.own.owntv.player.OwnTVPlayer

/**
 * Plays episode [epId] of series [seriesId] from [pos]. If it starts and no external player is on,
 * opens the fullscreen player for the Series section.
 */
suspend fun playSeriesAndOpen(
    seriesVm: SeriesViewModel, seriesId: Long, epId: Long, pos: Long, selectedSection: MainSection,
    homeVm: HomeViewModel, liveVm: LiveViewModel, subtitleController: SubtitleController,
    player: OwnTVPlayer, restoreFocus: MutableState<Boolean>, zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
) {
    // Starts through the home entry point with both the series and episode ids plus the resume
    // position.
    val played = seriesVm.playFromHomeAsync(seriesId, epId, pos)
    // If playback did not start, or an external player is on, the fullscreen player stays closed.
    if (!played || seriesVm.externalPlayerOn.value) return
    openFullscreen(selectedSection, homeVm, liveVm, subtitleController, player, restoreFocus, zapSource, playerMode, MainSection.SERIES)
}
