package tv.own.owntv.features.shell

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.dao.ChannelWithWatchedAt
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.RecordingEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.live.OpenStreamRegistry
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.parser.XtEpgEntry
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.core.ui.stage.PlaylistMark
import tv.own.owntv.features.home.ContinueTarget
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveRailItem
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.movies.MovieViewModel
import tv.own.owntv.features.multiview.MultiviewState
import tv.own.owntv.features.series.SeriesViewModel
import tv.own.owntv.player.LiveEnginePool
import tv.own.owntv.player.MpvPlaybackEngine
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlaybackEngine
import tv.own.owntv.player.SleepTimer

private fun multiviewTileCount(state: State<Int>): Int {
    val multiviewState by state
    return multiviewState
}

/** The active multiview combined view (null = off). */
private fun multiview(state: MutableState<MultiviewState?>): MultiviewState? {
    var multiviewState by state
    return multiviewState
}

private fun setMultiview(state: MutableState<MultiviewState?>, value: MultiviewState?) { var multiviewState by state; multiviewState = value }

private fun multiviewPickFor(state: MutableState<Int?>): Int? {
    var multiviewPickForState by state
    return multiviewPickForState
}

private fun setMultiviewPickFor(state: MutableState<Int?>, value: Int?) { var multiviewPickForState by state; multiviewPickForState = value }

fun currentMultiview(state: State<MultiviewState>): MultiviewState {
    val multiviewState by state
    return multiviewState
}

private fun multiviewSelection(state: State<out List<ChannelEntity>>): List<ChannelEntity> {
    val multiviewSelectionState by state
    return multiviewSelectionState
}

private fun zapChannels(state: State<out List<ChannelEntity>>): List<ChannelEntity> {
    val zapChannelsState by state
    return zapChannelsState
}

private fun zapListTitle(state: State<String>): String { val zapListTitleState by state; return zapListTitleState }

private fun zapListKey(state: State<out LiveKey>): LiveKey { val zapListKeyState by state; return zapListKeyState }

private fun showCategoryBrowser(state: State<Boolean>): Boolean {
    val showCategoryBrowserState by state
    return showCategoryBrowserState
}

private fun browserRailItems(state: State<out List<LiveRailItem>>): List<LiveRailItem> { val browserRailItemsState by state; return browserRailItemsState }

private fun browserRailCounts(state: State<out Map<LiveKey, Int>>): Map<LiveKey, Int> { val browserRailCountsState by state; return browserRailCountsState }

fun previewChannel(state: State<ChannelEntity>): ChannelEntity {
    val channel by state
    return channel
}

private fun playerRecording(state: State<RecordingEntity>): RecordingEntity { val playerRecordingState by state; return playerRecordingState }

private fun overlayProgrammes(state: State<out Map<Long, XtEpgEntry>>): Map<Long, XtEpgEntry> { val overlayProgrammesState by state; return overlayProgrammesState }

private fun overlayFavoriteIds(state: State<out Set<Long>>): Set<Long> { val overlayFavoriteIdsState by state; return overlayFavoriteIdsState }

private fun overlayPlaylistMarks(state: State<out Map<Long, PlaylistMark>>): Map<Long, PlaylistMark> { val overlayPlaylistMarksState by state; return overlayPlaylistMarksState }

private fun liveFavoriteIds(state: State<out Set<Long>>): Set<Long> { val liveFavoriteIdsState by state; return liveFavoriteIdsState }

private fun playingMovie(state: State<MovieEntity>): MovieEntity {
    val playingMovieState by state
    return playingMovieState
}

private fun movieFavoriteIds(state: State<out Set<Long>>): Set<Long> {
    val movieFavoriteIdsState by state
    return movieFavoriteIdsState
}

private fun playingSeries(state: State<SeriesEntity>): SeriesEntity { val playingSeriesState by state; return playingSeriesState }

private fun seriesFavoriteIds(state: State<out Set<Long>>): Set<Long> { val seriesFavoriteIdsState by state; return seriesFavoriteIdsState }

private fun overlayNowPlaying(state: State<out Map<Long, String>>): Map<Long, String> { val overlayNowPlayingState by state; return overlayNowPlayingState }

/** Watch-history entries. */
private fun historyEntries(state: State<out List<ChannelWithWatchedAt>>): List<ChannelWithWatchedAt> { val historyEntriesState by state; return historyEntriesState }

/** Continue-watching target (null = none). */
private fun continueTarget(state: State<ContinueTarget?>): ContinueTarget? { val continueTargetState by state; return continueTargetState }

/** Puts the player into fullscreen for [source], stopping previews and leaving audio-only. */
fun openFullscreen(
    selectedSection: MainSection, homeVm: HomeViewModel, liveVm: LiveViewModel, subtitleController: SubtitleController, player: OwnTVPlayer, restoreFocusState: MutableState<Boolean>,
    zapSourceState: MutableState<MainSection>, playerModeState: MutableState<PlayerMode>, source: MainSection = selectedSection
) {
    // Cleared on entering fullscreen. The exit, mini and audio-only paths set it back to true.
    setRestoreFocus(restoreFocusState, false)
    // Live-on-Exo state is kept only when fullscreen comes from Live TV. Subtitles survive only
    // for Movies, Series and Downloads sources. The preview engine's exitAudioOnly() is wrapped so
    // a failure there still lets the mode switch below run.
    setZapSource(zapSourceState, source); homeVm.stopPreview(); if (source != MainSection.LIVE_TV) liveVm.clearLiveOnExo(); if (source != MainSection.MOVIES && source != MainSection.SERIES && source != MainSection.DOWNLOADS) subtitleController.clear(); player.exitAudioOnly(); runCatching { liveVm.previewEngine.exitAudioOnly() }
    // A mini player keeps its mode; otherwise switch to fullscreen.
    if (playerMode(playerModeState) != PlayerMode.MINI) setPlayerMode(playerModeState, PlayerMode.FULLSCREEN)
}

private fun onFullscreenExit(
    movieVm: MovieViewModel, seriesVm: SeriesViewModel, resumeVideo: () -> Unit, liveVm: LiveViewModel, player: OwnTVPlayer, subtitleController: SubtitleController, selectedSection: MainSection, focusRail: () -> Unit,
    playerModeState: MutableState<PlayerMode>, showChannelListState: MutableState<Boolean>, showHistoryListState: MutableState<Boolean>, restoreFocusState: MutableState<Boolean>
) {
    // Movie and episode progress are saved before player.stop() further down, while playback is
    // still loaded.
    movieVm.saveProgressNow(); seriesVm.saveEpisodeProgressNow(); resumeVideo()
    // Live-on-Exo state is kept only when the shell is on the Live TV section. restoreFocus is set
    // before focusRail() so the rail takes focus back.
    setPlayerMode(playerModeState, PlayerMode.NONE); setShowChannelList(showChannelListState, false); setShowHistoryList(showHistoryListState, false); liveVm.hideCategoryBrowser(); liveVm.onFullscreenExited(); player.stop(); subtitleController.clear(); if (selectedSection != MainSection.LIVE_TV) liveVm.clearLiveOnExo(); setRestoreFocus(restoreFocusState, true); focusRail()
}

private fun exitPlayerIfActive(exitPlayer: () -> Unit, playerModeState: MutableState<PlayerMode>) {
    // exitPlayer() is invoked only while some player mode is showing.
    if (playerMode(playerModeState) != PlayerMode.NONE) exitPlayer()
}

/** Builds a multiview wall: stops current playback, then fills tiles with
 *  [first] and the [extra] channels (skipping duplicates of [first]),
 *  adding tiles as needed. */
private fun buildMultiview(
    liveVm: LiveViewModel, player: OwnTVPlayer, enginePool: LiveEnginePool, streamRegistry: OpenStreamRegistry,
    tileCountState: State<Int>, first: ChannelEntity?, extra: List<ChannelEntity>
): MultiviewState {
    // Preview and main playback stop before any tile is filled.
    liveVm.previewEngine.stop(); player.stop()
    // The wall starts with the tile count held in tileCountState. Later tiles come from addTile().
    val state = MultiviewState(enginePool, streamRegistry, liveVm, multiviewTileCount(tileCountState))
    var tile = 0
    // first always takes tile 0. The tile index advances only when a tile is actually filled.
    if (first != null) { state.fill(tile, first); tile++ }
    // Only copies of first (matched by id) are dropped. With no first channel, every extra is kept
    // in order.
    extra.filter { first == null || it.id != first.id }.forEach { ch ->
        if (tile >= state.tiles.size) state.addTile()
        if (tile < state.tiles.size) { state.fill(tile, ch); tile++ }
    }
    // The pending selection is cleared once its channels have been placed.
    liveVm.clearMultiviewSelection()
    return state
}

private fun stopForSleep(state: State<out () -> Unit>): () -> Unit {
    val onTimerExpired by state
    return onTimerExpired
}

/** Multiview teardown: releases all tiles, clears the multiview state,
 *  exits any active player and stops the Live preview. */
private fun clearMultiview(
    exitPlayer: () -> Unit, liveVm: LiveViewModel,
    multiviewState: MutableState<MultiviewState?>, multiviewPickForState: MutableState<Int?>,
    playerModeState: MutableState<PlayerMode>
) {
    // Tiles are released before the reference is dropped, and the tile pick is reset with it. When
    // multiview is already off, this step is skipped but the player exit and preview stop below
    // still run.
    multiview(multiviewState)?.let { it.releaseAll(); setMultiview(multiviewState, null); setMultiviewPickFor(multiviewPickForState, null) }
    if (playerMode(playerModeState) != PlayerMode.NONE) exitPlayer()
    liveVm.stopPreview()
}

/** Points the sleep timer at the current stop-for-sleep action while the effect is active. */
private fun sleepTimerEffect(sleepTimer: SleepTimer, stopForSleepState: State<out () -> Unit>, scope: DisposableEffectScope): DisposableEffectResult = with(scope) {
    // The lambda reads stopForSleepState each time the timer fires, so expiry runs the latest stop
    // action, not the one current when the effect started.
    sleepTimer.setStopPlayback { stopForSleep(stopForSleepState)() }
    // The timer is left with no stop action once this effect leaves composition.
    onDispose { sleepTimer.setStopPlayback(null) }
}

/** Switches the player to MINI and returns focus to the rail. */
private fun enterMiniPlayer(
    resumeVideo: () -> Unit, focusRail: () -> Unit, playerModeState: MutableState<PlayerMode>, restoreFocusState: MutableState<Boolean>
) {
    // Video resumes before the mode flips to MINI.
    resumeVideo()
    setPlayerMode(playerModeState, PlayerMode.MINI)
    // Set before focusRail() so focus returns to the rail rather than staying on the player.
    setRestoreFocus(restoreFocusState, true)
    focusRail()
}

/** Switches to audio-only on the engine that is playing and returns focus to the rail. */
private fun enterAudioOnlyMode(
    liveVm: LiveViewModel, mpvEngine: MpvPlaybackEngine, focusRail: () -> Unit, liveOnExoState: State<Boolean>, playerModeState: MutableState<PlayerMode>,
    restoreFocusState: MutableState<Boolean>
) {
    // Audio-only goes to the preview engine when live plays on Exo, otherwise to the mpv engine.
    val engine: PlaybackEngine = if (liveOnExo(liveOnExoState)) liveVm.previewEngine else mpvEngine; engine.enterAudioOnly()
    setPlayerMode(playerModeState, PlayerMode.AUDIO)
    setRestoreFocus(restoreFocusState, true)
    focusRail()
}

private fun dockedPlaying(state: State<Boolean>): Boolean = state.value

private fun railIdleHidden(state: MutableState<Boolean>): Boolean { var railIdleHiddenState by state; return railIdleHiddenState }

private fun setRailIdleHidden(state: MutableState<Boolean>, value: Boolean) { var railIdleHiddenState by state; railIdleHiddenState = value }

private fun clusterFocused(state: MutableState<Boolean>): Boolean { var clusterFocusedState by state; return clusterFocusedState }

private fun setClusterFocused(state: MutableState<Boolean>, value: Boolean) { var clusterFocusedState by state; clusterFocusedState = value }

private fun railFocused(state: MutableState<Boolean>): Boolean { var railFocusedState by state; return railFocusedState }

fun setRailFocused(state: MutableState<Boolean>, value: Boolean) { var railFocusedState by state; railFocusedState = value }

private fun panelMode(state: MutableState<String?>): String? { var panelModeState by state; return panelModeState }

private fun setPanelMode(state: MutableState<String?>, value: String?) { var panelModeState by state; panelModeState = value }

/** Moves focus into the mini or audio-only player controls, if one is showing. */
private fun focusPlayerEntry(
    playerModeState: MutableState<PlayerMode>, miniEntryFocus: FocusRequester, audioEntryFocus: FocusRequester
) {
    when (playerMode(playerModeState)) {
        // requestFocus() throws when the requester is not attached to a focusable node, for
        // example while the controls are not yet composed. The failure is ignored.
        PlayerMode.MINI -> runCatching { miniEntryFocus.requestFocus() }
        PlayerMode.AUDIO -> runCatching { audioEntryFocus.requestFocus() }
        else -> Unit
    }
}

private fun focusShellOrNowPlaying(
    enterNowPlaying: () -> Unit, miniHasFocusState: MutableState<Boolean>, shellContentFocus: FocusRequester
) {
    // When the mini player holds focus, focus moves back to the shell content. Otherwise the
    // now-playing view opens.
    if (miniHasFocus(miniHasFocusState)) runCatching { shellContentFocus.requestFocus() } else enterNowPlaying()
}

private fun continueLastWatched(
    continueTargetState: State<ContinueTarget?>, scope: CoroutineScope, liveVm: LiveViewModel, movieVm: MovieViewModel, seriesVm: SeriesViewModel, selectedSection: MainSection, homeVm: HomeViewModel,
    subtitleController: SubtitleController, player: OwnTVPlayer, restoreFocusState: MutableState<Boolean>, zapSourceState: MutableState<MainSection>, playerModeState: MutableState<PlayerMode>
) {
    // With no continue target, nothing happens.
    continueTarget(continueTargetState)?.let { target ->
        scope.launch {
            // openPlayer runs in a coroutine on scope. This function returns before playback is
            // opened.
            openPlayer(target.section, target.playbackUri(), target.title, liveVm, player, movieVm, seriesVm, restoreFocusState, zapSourceState, playerModeState, selectedSection, homeVm, subtitleController)
        }
    }
}
