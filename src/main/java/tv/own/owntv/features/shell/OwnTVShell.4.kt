package tv.own.owntv.features.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.home.TrendingHomeItem
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.movies.MovieViewModel
import tv.own.owntv.features.search.SearchViewModel
import tv.own.owntv.features.series.SeriesViewModel
import tv.own.owntv.features.shell.components.SettingsStart
import tv.own.owntv.player.AudioNowPlayingBar
import tv.own.owntv.player.MpvPlaybackEngine
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlaybackEngine

// Leaving the trending search (or re-entering Search) always starts from an empty query.
private fun onSearchSectionSelected(
    searchVm: SearchViewModel,
    onSelectSection: (MainSection) -> Unit,
    trendingSearchActive: MutableState<Boolean>,
    restoreTrendingSearchFocus: MutableState<Boolean>,
    section: MainSection
) {
    // Selecting Search again also resets any query and focus flags left over from earlier.
    if (isTrendingSearchActive(trendingSearchActive) || section == MainSection.SEARCH) {
        searchVm.setQuery("")
        setTrendingSearchActive(trendingSearchActive, false)
        setRestoreTrendingSearchFocus(restoreTrendingSearchFocus, false)
    }
    onSelectSection(section)
}

@Composable
private fun audioNowPlayingBarContent(
    player: OwnTVPlayer,
    liveVm: LiveViewModel,
    mpvEngine: MpvPlaybackEngine,
    expandPlayer: () -> Unit,
    exitPlayer: () -> Unit,
    audioEntryFocus: FocusRequester,
    favActive: Boolean,
    favToggle: () -> Unit,
    liveOnExo: State<Boolean>,
    zapSource: MutableState<MainSection>,
    liveCanZap: State<Boolean>
) {
    // A stream counts as live when the preview engine is playing live or the main player itself
    // reports live content.
    val isLiveStream = isLiveOnExo(liveOnExo) || player.isLiveContent()
    // Zapping is offered only for live streams started from Live TV while the live list allows it.
    // Remembering the bound reference keeps zapFn stable, so the goPrev/goNext lambdas below
    // aren't rebuilt on every recomposition.
    val zapFn = if (!isLiveStream) null
        else if (getZapSource(zapSource) == MainSection.LIVE_TV && canZapLive(liveCanZap)) remember(liveVm) { liveVm::zap } else null

    // The bar follows whichever engine is actually producing sound: the live preview engine, or
    // mpv for everything else.
    val audioEngine: PlaybackEngine = if (isLiveOnExo(liveOnExo)) liveVm.previewEngine else mpvEngine
    val vodNav by audioEngine.nav.collectAsStateWithLifecycle()
    // For live streams, prev/next map to channel zapping, so they are enabled exactly when a zap
    // function exists. VOD uses the engine's own playlist navigation.
    val canPrev = if (isLiveStream) zapFn != null else vodNav.hasPrev
    val canNext = if (isLiveStream) zapFn != null else vodNav.hasNext
    // -1 and +1 are the zap direction. If zapping isn't available, a live press does nothing.
    val goPrev: () -> Unit = remember(isLiveStream, zapFn, mpvEngine) { { if (isLiveStream) zapFn?.invoke(-1) else mpvEngine.previous() } }
    val goNext: () -> Unit = remember(isLiveStream, zapFn, mpvEngine) { { if (isLiveStream) zapFn?.invoke(1) else mpvEngine.next() } }
    AudioNowPlayingBar(audioEngine, isLiveStream, canPrev, canNext, goPrev, goNext, expandPlayer, exitPlayer,
        entryEnabled = true, entryFocusRequester = audioEntryFocus,
        favActive = favActive, onFavToggle = favToggle)
}

private fun onGuideChannelSelected(
    liveVm: LiveViewModel,
    homeVm: HomeViewModel,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    ch: ChannelEntity,
    neighbours: List<ChannelEntity>
) {
    setRestoreFocus(restoreFocus, false)
    liveVm.watchFromGuide(ch)
    setZapSource(zapSource, MainSection.LIVE_TV)
    homeVm.stopPreview()
    // An external player takes over the screen itself, so stay out of fullscreen then.
    if (getPlayerMode(playerMode) != PlayerMode.MINI && !liveVm.externalPlayerOn.value) {
        setPlayerMode(playerMode, PlayerMode.FULLSCREEN)
    }
}

private fun onCatchupSelected(
    liveVm: LiveViewModel,
    homeVm: HomeViewModel,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    ch: ChannelEntity,
    prog: EpgProgrammeEntity
) {
    setRestoreFocus(restoreFocus, false)
    liveVm.playCatchupProgramme(ch, prog)
    setZapSource(zapSource, MainSection.LIVE_TV)
    homeVm.stopPreview()
    // Catch-up playback keeps MINI as is; every other mode goes fullscreen.
    if (getPlayerMode(playerMode) != PlayerMode.MINI) {
        setPlayerMode(playerMode, PlayerMode.FULLSCREEN)
    }
}

// Settings rows jump straight into the right category and, optionally, settings search.
private fun onSettingsGroupSelected(
    onSelectSection: (MainSection) -> Unit,
    settingsStart: MutableState<SettingsStart>,
    group: Int?,
    search: Boolean
) {
    // The start target is stored before the section switch, so it is already set when Settings
    // opens.
    setSettingsStart(settingsStart, SettingsStart(group, search))
    onSelectSection(MainSection.SETTINGS)
}

// Shared hand-off once a stream has been started from one of the shell's screens.
private fun enterPlayer(
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>
) {
    // A player in MINI mode stays mini; any other mode goes fullscreen. Focus isn't restored
    // because the player takes over.
    setRestoreFocus(restoreFocus, false)
    setZapSource(zapSource, selectedSection)
    homeVm.stopPreview()
    // Subtitles are bound to the main player for every stream started through this path.
    subtitleController.attach(player)
    if (getPlayerMode(playerMode) != PlayerMode.MINI) {
        setPlayerMode(playerMode, PlayerMode.FULLSCREEN)
    }
}

private fun onLiveChannelSelected(
    scope: CoroutineScope,
    liveVm: LiveViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    id: Long
) {
    scope.launch {
        // An unknown id does nothing, so the shell stays where it is.
        val channel = liveVm.channelById(id) ?: return@launch
        liveVm.watchFromGuide(channel)
        enterPlayer(selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode)
    }
}

private fun onMovieResumeSelected(
    scope: CoroutineScope,
    movieVm: MovieViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    liveVm: LiveViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    id: Long,
    pos: Long
) {
    scope.launch {
        val movie = movieVm.movieById(id) ?: return@launch
        // Live playback is stopped before the movie starts so the two engines don't play at once.
        liveVm.stop()
        movieVm.playMovie(movie, pos)
        enterPlayer(selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode)
    }
}

private fun onEpisodeResumeSelected(
    scope: CoroutineScope,
    seriesVm: SeriesViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    liveVm: LiveViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    seriesId: Long,
    epId: Long,
    pos: Long
) {
    scope.launch {
        // The episode ids go straight to the view model with no lookup here, so there is no early
        // return for unknown ids.
        liveVm.stop()
        seriesVm.playEpisode(seriesId, epId, pos)
        enterPlayer(selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode)
    }
}

private fun onSeriesByIdSelected(
    seriesVm: SeriesViewModel,
    onSelectSection: (MainSection) -> Unit,
    restoreFocus: MutableState<Boolean>,
    id: Long
) {
    seriesVm.openSeriesById(id)
    // Focus is restored on the next screen, unlike the playback paths, which clear it.
    setRestoreFocus(restoreFocus, true)
    onSelectSection(MainSection.SERIES)
}

private fun onMoreSelected(onSelectSection: (MainSection) -> Unit, restoreFocus: MutableState<Boolean>) {
    setRestoreFocus(restoreFocus, true)
    onSelectSection(MainSection.MORE)
}

private fun onSportsModeSelected(
    onSelectSection: (MainSection) -> Unit,
    panelMode: MutableState<String>,
    mode: String
) {
    // The panel mode is set before switching, so Sports opens in that mode.
    setPanelMode(panelMode, mode)
    onSelectSection(MainSection.SPORTS)
}

/**
 * Same sequence as onMovieResumeSelected: look up, stop live, play from pos, enter the player.
 */
private fun onMovieResumeAltSelected(
    scope: CoroutineScope,
    movieVm: MovieViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    liveVm: LiveViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    id: Long,
    pos: Long
) {
    scope.launch {
        val movie = movieVm.movieById(id) ?: return@launch
        liveVm.stop()
        movieVm.playMovie(movie, pos)
        enterPlayer(selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode)
    }
}

private fun onEpisodeResumeAltSelected(
    scope: CoroutineScope,
    seriesVm: SeriesViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    liveVm: LiveViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    seriesId: Long,
    epId: Long,
    pos: Long
) {
    scope.launch {
        liveVm.stop()
        seriesVm.playEpisode(seriesId, epId, pos)
        enterPlayer(selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode)
    }
}

private fun onLiveZapSelected(
    scope: CoroutineScope,
    liveVm: LiveViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    id: Long,
    zap: List<ChannelEntity>
) {
    scope.launch {
        // Prefer the entry from the supplied zap list and look it up only if it is absent. An
        // unknown id ends the coroutine without touching the player or the focus state.
        val channel = zap.firstOrNull { it.id == id } ?: liveVm.channelById(id) ?: return@launch
        // Passing the zap list lets later prev/next zaps move through these same neighbours.
        liveVm.watch(channel, zap)
        enterPlayer(selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode)
    }
}

private fun onTrendingItemSelected(
    scope: CoroutineScope,
    homeVm: HomeViewModel,
    movieVm: MovieViewModel,
    seriesVm: SeriesViewModel,
    onSelectSection: (MainSection) -> Unit,
    selectedSection: MainSection,
    liveVm: LiveViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    selected: TrendingHomeItem,
    onUnavailable: () -> Unit
) {
    scope.launch {
        // Movies play from the start and series open their detail page. Any other result,
        // including an unresolved item, is reported through onUnavailable.
        when (val target = homeVm.resolveTrending(selected)) {
            is MovieEntity -> {
                liveVm.stop()
                movieVm.playMovie(target, 0L)
                enterPlayer(selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode)
            }
            is SeriesEntity -> {
                seriesVm.openSeries(target)
                setRestoreFocus(restoreFocus, true)
                onSelectSection(MainSection.SERIES)
            }
            else -> onUnavailable()
        }
    }
}

private fun onMovieRevealed(
    movieVm: MovieViewModel,
    onSelectSection: (MainSection) -> Unit,
    restoreFocus: MutableState<Boolean>,
    movie: MovieEntity
) {
    setRestoreFocus(restoreFocus, false)
    movieVm.revealMovie(movie)
    onSelectSection(MainSection.MOVIES)
}

private fun onSeriesOpened(
    seriesVm: SeriesViewModel,
    onSelectSection: (MainSection) -> Unit,
    restoreFocus: MutableState<Boolean>,
    series: SeriesEntity
) {
    seriesVm.openSeries(series)
    setRestoreFocus(restoreFocus, true)
    onSelectSection(MainSection.SERIES)
}

private fun onSearchQuerySubmitted(
    searchVm: SearchViewModel,
    onSelectSection: (MainSection) -> Unit,
    trendingSearchActive: MutableState<Boolean>,
    restoreTrendingSearchFocus: MutableState<Boolean>,
    query: String
) {
    // The trending flag marks the query as coming from outside Search, so a later section change
    // clears it again.
    searchVm.setQuery(query)
    setTrendingSearchActive(trendingSearchActive, true)
    setRestoreTrendingSearchFocus(restoreTrendingSearchFocus, false)
    onSelectSection(MainSection.SEARCH)
}

private fun onSeriesOpenedFromSearch(
    seriesVm: SeriesViewModel,
    onSelectSection: (MainSection) -> Unit,
    searchReturn: MutableState<MainSection>,
    series: SeriesEntity
) {
    seriesVm.openSeries(series)
    // Records where Search led, for the return path.
    setSearchReturn(searchReturn, MainSection.SERIES)
    onSelectSection(MainSection.SERIES)
}

private fun onLiveChannelRevealed(
    liveVm: LiveViewModel,
    onSelectSection: (MainSection) -> Unit,
    restoreFocus: MutableState<Boolean>,
    liveView: State<SettingsRepository.LiveView>,
    searchReturn: MutableState<MainSection>,
    ch: ChannelEntity
) {
    // Focus is handed to the revealed channel, not to the screen's previous position.
    setRestoreFocus(restoreFocus, false)
    // The guide can't reveal a single channel, so fall back to the list view.
    if (liveView.value == SettingsRepository.LiveView.GUIDE) {
        liveVm.setLiveView(SettingsRepository.LiveView.LIST)
    }
    liveVm.revealChannel(ch)
    setSearchReturn(searchReturn, MainSection.LIVE_TV)
    onSelectSection(MainSection.LIVE_TV)
}
