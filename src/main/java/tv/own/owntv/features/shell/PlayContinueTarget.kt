package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.home.ContinueKind
import tv.own.owntv.features.home.ContinueTarget
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.movies.MovieViewModel
import tv.own.owntv.features.series.SeriesViewModel
import tv.own.owntv.player.OwnTVPlayer

/**
 * Retoma o item do Continue assistindo: inicia a reprodução pelo ViewModel
 * correspondente e, se ela começar, abre o player em fullscreen com a seção
 * de origem. Para filmes e episódios o fullscreen só abre se o player externo
 * não estiver ativo.
 */
suspend fun playContinueTarget(
    target: ContinueTarget,
    liveVm: LiveViewModel,
    movieVm: MovieViewModel,
    seriesVm: SeriesViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
) {
    // Each kind reads only its own fields from target: channelId for live, and movieId or seriesId
    // with episodeId plus positionMs for resumed items.
    when (target.kind) {
        ContinueKind.LIVE -> {
            // Fullscreen depends on this result; if the channel does not start, the user stays on
            // the current screen.
            val entered = liveVm.ensurePlayingByIdAsync(target.channelId)
            if (entered) {
                // Live skips the external-player check that movies and episodes apply, so a
                // started channel always opens fullscreen.
                openFullscreen(
                    selectedSection = selectedSection,
                    homeVm = homeVm,
                    liveVm = liveVm,
                    subtitleController = subtitleController,
                    player = player,
                    restoreFocus = restoreFocus,
                    zapSource = zapSource,
                    playerMode = playerMode,
                    origin = MainSection.LIVE_TV,
                )
            }
        }
        ContinueKind.MOVIE -> {
            // Se o filme não tocar, o usuário permanece onde está.
            val entered = movieVm.playByIdAsync(
                movieId = target.movieId,
                resumeMs = target.positionMs,
            )
            // Com o player externo ativo, o fullscreen não é aberto.
            if (entered && !movieVm.externalPlayerOn.value) {
                openFullscreen(
                    selectedSection, homeVm,
                    liveVm, subtitleController, player,
                    restoreFocus, zapSource, playerMode,
                    origin = MainSection.MOVIES,
                )
            }
        }
        // Checks the series ViewModel's own externalPlayerOn flag; the movie flag has no effect on
        // episodes.
        ContinueKind.EPISODE -> {
            val entered = seriesVm.playFromHomeAsync(
                seriesId = target.seriesId,
                episodeId = target.episodeId,
                resumeMs = target.positionMs,
            )
            // Com o player externo ativo, o fullscreen não é aberto.
            if (entered && !seriesVm.externalPlayerOn.value) {
                openFullscreen(
                    selectedSection, homeVm,
                    liveVm, subtitleController, player,
                    restoreFocus, zapSource, playerMode,
                    origin = MainSection.SERIES,
                )
            }
        }
    }
}
