package tv.own.owntv.features.shell

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaylistEntity
import tv.own.owntv.core.database.entity.ReminderEntity
import tv.own.owntv.core.live.EpgNowNext
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.player.MiniPlayerPosition
import tv.own.owntv.core.reminder.ReminderManager
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sports.MatchAlert
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.epg.EpgMatchSummary
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.movies.MovieViewModel
import tv.own.owntv.features.multiview.MultiviewState
import tv.own.owntv.features.shell.components.StagePlaylistMenu
import tv.own.owntv.features.sports.MatchScoreLine
import tv.own.owntv.features.sports.SportsPlayback
import tv.own.owntv.features.sports.SportsSession
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.ui.components.InAppToastState

private fun onSearchMovieSelected(
    movieVm: MovieViewModel,
    onSelectSection: (MainSection) -> Unit,
    restoreFocus: MutableState<Boolean>,
    searchReturn: MutableState<MainSection>,
    movie: MovieEntity,
) {
    // Focus restoration is turned off so that returning to the section does not pull focus back to
    // the old spot.
    restoreFocus.value = false
    // The movie is revealed before the section switches, so the Movies screen opens on that movie.
    movieVm.revealMovie(movie)
    // Search will return to Movies, not to the section it was opened from.
    searchReturn.value = MainSection.MOVIES
    onSelectSection(MainSection.MOVIES)
}

private fun onTrendingHomeSelected(
    onSelectSection: (MainSection) -> Unit,
    trendingSearchActive: MutableState<Boolean>,
    restoreTrendingSearchFocus: MutableState<Boolean>,
    restoreFocus: MutableState<Boolean>,
) {
    // The trending search closes, and its focus is flagged to be restored when it opens again.
    // General focus restoration is off for this jump.
    trendingSearchActive.value = false
    restoreTrendingSearchFocus.value = true
    restoreFocus.value = false
    onSelectSection(MainSection.HOME)
}

private fun onEpgSettingsSelected(
    onSelectSection: (MainSection) -> Unit,
    openEpgAdd: MutableState<Boolean>,
) {
    openEpgAdd.value = true // Jump into adding a program guide source
    onSelectSection(MainSection.SETTINGS)
}

private fun onEpgSettingsOpened(
    onSelectSection: (MainSection) -> Unit,
    openEpgAdd: MutableState<Boolean>,
) {
    // The flag is set before the section switch, so Settings sees it as soon as it opens.
    openEpgAdd.value = true
    onSelectSection(MainSection.SETTINGS)
}

private fun onLocalSubtitleFilePicked(
    scope: CoroutineScope,
    showLocalSubPicker: MutableState<Boolean>,
    subtitleController: SubtitleController,
    localSubToast: InAppToastState,
    subtitleLoadFailed: String,
    file: File,
) {
    // Closes the picker before the load starts. A failed load then reports through the toast and
    // does not keep the picker open.
    showLocalSubPicker.value = false
    scope.launch {
        loadLocalSubtitle(subtitleController, file, localSubToast, subtitleLoadFailed)
    }
}

private fun readFinishedMatch(finishedMatch: MutableState<EpgMatchSummary?>): EpgMatchSummary? {
    return finishedMatch.value
}

internal fun writeFinishedMatch(
    finishedMatch: MutableState<EpgMatchSummary?>,
    summary: EpgMatchSummary?,
) {
    // Passing null clears the summary.
    finishedMatch.value = summary
}

private fun requestShellContentFocus(thisBox: BoxScope, shellContentFocus: FocusRequester) {
    // requestFocus throws if the requester is not attached to a focusable node yet. That can
    // happen while content is still being composed, so the failure is swallowed and no focus
    // moves.
    runCatching { shellContentFocus.requestFocus() }
}

@Composable
private fun stagePlaylistPill(
    playlists: List<PlaylistEntity>,
    activePlaylistId: Long,
    playlistLabel: String,
    onSelectPlaylist: (PlaylistEntity) -> Unit,
    playlistPillBounds: MutableState<Rect?>,
    showPlaylistPicker: MutableState<Boolean>,
) {
    val pillBounds = playlistPillBounds.value
    // pillBounds may be null when the pill has not been measured yet. The trailing lambda is the
    // dismiss action, and it only closes the picker.
    StagePlaylistMenu(
        playlists = playlists,
        activePlaylistId = activePlaylistId,
        playlistLabel = playlistLabel,
        pillBounds = pillBounds,
        onSelect = onSelectPlaylist,
    ) { showPlaylistPicker.value = false }
}

@Composable
private fun sportsScoreLine(
    sportsPlayback: SportsPlayback,
    s: SportsSession,
    sportsConfig: State<SportsConfig>,
) {
    MatchScoreLine(
        sportsPlayback = sportsPlayback,
        match = s.match,
        spoilerFree = currentSportsConfig(sportsConfig).spoilerFree,
    )
}

private fun currentSportsConfig(sportsConfig: State<SportsConfig>): SportsConfig {
    return sportsConfig.value
}

internal fun readGoalToast(goalToast: MutableState<MatchAlert?>): MatchAlert? {
    return goalToast.value
}

internal fun writeGoalToast(
    goalToast: MutableState<MatchAlert?>,
    alert: MatchAlert?,
) {
    // Passing null dismisses the toast; the goal-match handler relies on this.
    goalToast.value = alert
}

private fun currentFps(activeFps: State<Float>): Float {
    return activeFps.value
}

private fun isAudioOnlyMedia(audioOnlyMedia: State<Boolean>): Boolean {
    return audioOnlyMedia.value
}

private fun onPlayerSettingSaved(
    scope: CoroutineScope,
    settingsRepo: SettingsRepository,
) {
    // Settings are written in a coroutine on the given scope, so the caller never waits for
    // storage. Separate launches do not run in a guaranteed order.
    scope.launch { savePlayerSetting(settingsRepo) }
}

private fun onPlayerSettingCleared(
    scope: CoroutineScope,
    settingsRepo: SettingsRepository,
) {
    scope.launch { clearPlayerSetting(settingsRepo) }
}

private fun onGoalAlertClick(switchToMatch: (Match) -> Unit, a: MatchAlert) {
    switchToMatch(a.match)
}

private fun onGoalMatchSelected(
    scope: CoroutineScope,
    goalToast: MutableState<MatchAlert?>,
    sportsPlayback: SportsPlayback,
    exitPlayer: () -> Unit,
    onSelectSection: (MainSection) -> Unit,
    liveVm: LiveViewModel,
    previewChannel: State<ChannelEntity?>,
    m: Match,
) {
    // Clears the toast right away, before the launched switch starts. The alert goes away even
    // while the switch is still suspended.
    writeGoalToast(goalToast, null)
    scope.launch {
        switchToMatch(
            sportsPlayback,
            m,
            exitPlayer,
            onSelectSection,
            liveVm,
            previewChannel,
        )
    }
}

private fun currentShellLiveView(shellLiveView: State<SettingsRepository.LiveView?>): SettingsRepository.LiveView? {
    return shellLiveView.value
}

private fun onDueReminderShown(
    scope: CoroutineScope,
    reminderManager: ReminderManager,
    dueReminder: ReminderEntity,
) {
    scope.launch { handleDueReminder(reminderManager, dueReminder) }
}

private fun onReminderWatched(
    scope: CoroutineScope,
    reminderManager: ReminderManager,
    liveVm: LiveViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<String?>,
    playerMode: MutableState<PlayerMode?>,
    r: ReminderEntity,
) {
    scope.launch {
        watchReminder(
            reminderManager,
            r,
            liveVm, 
            selectedSection, 
            homeVm, 
            subtitleController, 
            player, 
            restoreFocus, 
            zapSource, 
            playerMode, 
        )
    }
}

private fun onSportsSelected(
    onSelectSection: (MainSection) -> Unit,
    panelMode: MutableState<String?>,
) {
    // This entry point opens Sports on the "streams" panel, unlike the nav bar entry.
    panelMode.value = "streams"
    onSelectSection(MainSection.SPORTS)
}

private fun onNavSectionSelected(
    selectFromNav: (MainSection) -> Unit,
    panelMode: MutableState<String?>,
    section: MainSection,
) {
    // Opening Sports from the nav bar shows the "sports" panel. Other sections leave panelMode
    // unchanged.
    if (section == MainSection.SPORTS) panelMode.value = "sports"
    selectFromNav(section)
}

private fun onGuideChannelSelected(
    scope: CoroutineScope,
    liveVm: LiveViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<String?>,
    playerMode: MutableState<PlayerMode?>,
    id: Long,
) {
    scope.launch {
        zapToGuideChannel(
            liveVm, 
            id, 
            selectedSection, 
            homeVm, 
            subtitleController, 
            player, 
            restoreFocus, 
            zapSource, 
            playerMode, 
        )
    }
}

private fun observeNavLayout(
    scope: CoroutineScope,
    settingsRepo: SettingsRepository,
    navStyle: State<*>,
    navSize: State<*>,
) {
    scope.launch {
        syncNavLayout(settingsRepo, navStyle, navSize)
    }
}

private fun onMultiviewTilePicked(
    liveVm: LiveViewModel,
    multiviewPickFor: MutableState<Int?>,
    tile: Int,
) {
    // Records which tile is waiting for a channel before the category list opens. The pick that
    // follows can then be routed to this tile.
    multiviewPickFor.value = tile
    liveVm.showCategories()
}

private fun openMultiviewForPreview(
    openMultiview: (ChannelEntity?, List<ChannelEntity?>) -> MultiviewState,
    previewChannel: State<ChannelEntity?>,
    multiview: MutableState<MultiviewState?>,
) {
    // The preview channel may be null. The empty list means no other tiles are filled in yet.
    multiview.value = openMultiview(previewChannel.value, emptyList())
}

private fun onMultiviewChannelPicked(
    grid: MultiviewState,
    liveVm: LiveViewModel,
    multiview: MutableState<MultiviewState?>,
    multiviewPickFor: MutableState<Int?>,
    playerMode: MutableState<PlayerMode?>,
    channel: ChannelEntity,
) {
    // Releases the grid's players before the state that holds the grid is dropped. Once multiview
    // is null, nothing else here still refers to the grid to release it.
    grid.releaseAll()
    multiview.value = null
    // Clears the pending tile so that a later channel pick is not routed into a grid that no
    // longer exists.
    multiviewPickFor.value = null
    liveVm.ensurePlaying(channel)
    // Fullscreen is set after ensurePlaying, so the player switches to the chosen channel while
    // the grid is already gone.
    playerMode.value = PlayerMode.FULLSCREEN
}

private fun onMultiviewExit(
    grid: MultiviewState,
    exitPlayer: () -> Unit,
    multiview: MutableState<MultiviewState?>,
    multiviewPickFor: MutableState<Int?>,
) {
    // Same teardown order as a channel pick: release first, then clear both states. Only then does
    // the player close.
    grid.releaseAll()
    multiview.value = null
    multiviewPickFor.value = null
    exitPlayer()
}

private fun currentEpg(epg: State<EpgNowNext?>): EpgNowNext? {
    return epg.value
}

private fun currentArchiveEpg(archiveEpg: State<EpgNowNext?>): EpgNowNext? {
    return archiveEpg.value
}

private fun onMiniSizeChanged(
    scope: CoroutineScope,
    settingsRepo: SettingsRepository,
    miniSizePct: State<*>,
) {
    scope.launch {
        // The State object itself is passed on, not a snapshot of its value.
        persistMiniSize(
            settingsRepo, 
            miniSizePct, 
        )
    }
}

private fun onMiniPositionChanged(
    scope: CoroutineScope,
    settingsRepo: SettingsRepository,
    miniPos: MiniPlayerPosition?,
) {
    scope.launch { persistMiniPosition(settingsRepo, miniPos) }
}

private fun onRestoreNoticeDismissed(
    scope: CoroutineScope,
    restoreNoticeDismissed: MutableState<Boolean>,
    restoreSettings: SettingsRepository,
) {
    // The local flag hides the notice at once. Persisting the dismissal happens afterwards in the
    // background, and this does not wait for it.
    writeRestoreNoticeDismissed(restoreNoticeDismissed, true)
    scope.launch { dismissRestoreNotice(restoreSettings) }
}

private fun currentIncompleteRestore(incompleteRestore: State<String?>): String? {
    return incompleteRestore.value
}

private fun currentTimeshiftResumeAt(timeshiftResumeAt: State<Long?>): Long? {
    return timeshiftResumeAt.value
}

private fun readShowOtherChannels(showOtherChannels: MutableState<Boolean>): Boolean {
    return showOtherChannels.value
}

private fun writeShowOtherChannels(
    showOtherChannels: MutableState<Boolean>,
    value: Boolean,
) {
    showOtherChannels.value = value
}

private fun currentWatching(watching: State<Long?>): Long? {
    return watching.value
}

private fun currentGuide(guide: State<EpgNowNext?>): EpgNowNext? {
    return guide.value
}

private fun readRestoreNoticeDismissed(restoreNoticeDismissed: MutableState<Boolean>): Boolean {
    return restoreNoticeDismissed.value
}

private fun writeRestoreNoticeDismissed(
    restoreNoticeDismissed: MutableState<Boolean>,
    value: Boolean,
) {
    restoreNoticeDismissed.value = value
}

private fun currentDueReminders(dueReminders: State<List<ReminderEntity>>): List<ReminderEntity> {
    return dueReminders.value
}

internal fun currentReminderMode(reminderMode: State<SettingsRepository.ReminderMode?>): SettingsRepository.ReminderMode? {
    return reminderMode.value
}

internal fun isGuideOnScreen(currentGuideOnScreen: State<Boolean>): Boolean {
    return currentGuideOnScreen.value
}

private fun currentSportsSession(sportsSession: State<SportsSession?>): SportsSession? {
    return sportsSession.value
}
