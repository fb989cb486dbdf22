/*
 * Acts on a trending home entry: the entry is first revalidated through the home view model, then
 * a movie is played and shown fullscreen, a series is opened in the series section, and an entry
 * that no longer resolves is reported through onUnavailable.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import tv.own.owntv.core.home.TrendingHomeItem
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.home.revalidateTrendingItem
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.movies.MovieViewModel
import tv.own.owntv.features.series.SeriesViewModel
import tv.own.owntv.player.OwnTVPlayer

internal suspend fun playTrendingItem(
    homeVm: HomeViewModel,
    selected: TrendingHomeItem,
    movieVm: MovieViewModel,
    onUnavailable: () -> Unit,
    seriesVm: SeriesViewModel,
    onSelectSection: (MainSection) -> Unit,
    selectedSection: MainSection,
    liveVm: LiveViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>
) {
    // Revalidation may return null or a fresh Movie or Series, and the branches below use this
    // result rather than the originally selected item.
    val current = homeVm.revalidateTrendingItem(selected)
    val ok: Boolean = when (current) {
        is TrendingHomeItem.Movie -> movieVm.playByIdAsync(current.movie.id)
        // Series open their detail page in the series section instead of playing directly.
        is TrendingHomeItem.Series -> {
            seriesVm.openSeries(current.series)
            restoreFocus.value = true
            onSelectSection(MainSection.SERIES)
            // Returning here skips the unavailable and fullscreen handling below, which applies to
            // movies only.
            return
        }
        null -> {
            onUnavailable()
            return
        }
    }
    // A failed movie start calls onUnavailable, the same as a null entry.
    if (!ok) onUnavailable()
    else if (!movieVm.externalPlayerOn.value) {
        openFullscreen(
            selectedSection, homeVm, liveVm, subtitleController, player,
            restoreFocus, zapSource, playerMode, MainSection.MOVIES
        )
    }
}
