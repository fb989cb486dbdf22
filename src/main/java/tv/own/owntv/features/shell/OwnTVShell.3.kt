package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.settings.RemoteShortcutAction
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.search.SearchViewModel
import tv.own.owntv.player.PlaybackEngine

// Handlers for section selection, remote shortcut dispatch and the back key,
// plus the accessors for the back-key and shortcut-key hold state.

private fun onSectionSelected(
    scope: CoroutineScope,
    searchVm: SearchViewModel,
    playerMode: MutableState<PlayerMode>,
    trendingSearchActive: MutableState<Boolean>,
    restoreTrendingSearchFocus: MutableState<Boolean>,
    focusRail: () -> Unit,
    dockPlayer: () -> Unit,
    onSelectSection: (MainSection) -> Unit,
): (MainSection) -> Unit = { section: MainSection ->
    if (playerMode.value == PlayerMode.FULLSCREEN) dockPlayer()
    if (section == MainSection.SEARCH) {
        // Selecting Search from the rail always starts with an empty query and trending search
        // off.
        searchVm.setQuery("")
        trendingSearchActive.value = false
        restoreTrendingSearchFocus.value = false
    }
    onSelectSection(section)
    // Move focus back to the rail after the section has been selected.
    scope.launch { focusRail() }
}

/**
 * Shortcuts that show an overlay (profile switcher, playlist picker) first dock a fullscreen
 * player.
 */
private fun onShortcutAction(
    openShortcutSection: (MainSection) -> Unit,
    playerMode: MutableState<PlayerMode>,
    dockPlayer: () -> Unit,
    onSwitchProfile: () -> Unit,
    playlists: List<*>,
    showPlaylistPicker: MutableState<Boolean>,
    continueLastWatched: () -> Unit,
    enterNowPlaying: () -> Unit,
    expandPlayer: () -> Unit,
    toAudioMode: () -> Unit,
    dockedEngine: PlaybackEngine,
    zapSource: MutableState<MainSection>,
    timeshifted: State<Boolean>,
    liveVm: LiveViewModel,
): (RemoteShortcutAction) -> Unit = { action: RemoteShortcutAction ->
    when (action) {
        RemoteShortcutAction.OPEN_HOME -> openShortcutSection(MainSection.HOME)
        RemoteShortcutAction.OPEN_LIVE_TV -> openShortcutSection(MainSection.LIVE_TV)
        RemoteShortcutAction.OPEN_MOVIES -> openShortcutSection(MainSection.MOVIES)
        RemoteShortcutAction.OPEN_SERIES -> openShortcutSection(MainSection.SERIES)
        RemoteShortcutAction.OPEN_DOWNLOADS -> openShortcutSection(MainSection.DOWNLOADS)
        RemoteShortcutAction.OPEN_GUIDE -> openShortcutSection(MainSection.EPG)
        RemoteShortcutAction.OPEN_SEARCH -> openShortcutSection(MainSection.SEARCH)
        RemoteShortcutAction.OPEN_SETTINGS -> openShortcutSection(MainSection.SETTINGS)
        RemoteShortcutAction.OPEN_PROFILE_SWITCHER -> {
            if (playerMode.value == PlayerMode.FULLSCREEN) dockPlayer()
            onSwitchProfile()
        }
        RemoteShortcutAction.OPEN_PLAYLIST_SWITCHER -> {
            if (playerMode.value == PlayerMode.FULLSCREEN) dockPlayer()
            // The player is docked even when this shows nothing. With zero or one playlist there
            // is nothing to pick.
            if (playlists.size > 1) showPlaylistPicker.value = true
        }
        RemoteShortcutAction.CONTINUE_LAST_WATCHED -> continueLastWatched()
        RemoteShortcutAction.FOCUS_NOW_PLAYING -> enterNowPlaying()
        // Expanding applies only from MINI or AUDIO. In NONE or FULLSCREEN the key is ignored.
        RemoteShortcutAction.EXPAND_NOW_PLAYING -> if (
            playerMode.value == PlayerMode.MINI || playerMode.value == PlayerMode.AUDIO
        ) expandPlayer()
        RemoteShortcutAction.ENTER_MINI_PLAYER -> if (playerMode.value == PlayerMode.FULLSCREEN) dockPlayer()
        // Audio mode is entered only from FULLSCREEN or MINI, so pressing it again in AUDIO does
        // nothing.
        RemoteShortcutAction.ENTER_AUDIO_MODE -> if (
            playerMode.value == PlayerMode.FULLSCREEN || playerMode.value == PlayerMode.MINI
        ) toAudioMode()
        RemoteShortcutAction.PLAY_PAUSE -> if (playerMode.value != PlayerMode.NONE) dockedEngine.togglePlayPause()
        // Needs an active player that came from Live TV and is behind live. Otherwise goToLive is
        // not called.
        RemoteShortcutAction.RETURN_TO_LIVE -> if (
            playerMode.value != PlayerMode.NONE &&
            zapSource.value == MainSection.LIVE_TV &&
            timeshifted.value
        ) liveVm.goToLive()
        RemoteShortcutAction.PREVIOUS_CHANNEL -> if (
            playerMode.value != PlayerMode.NONE &&
            zapSource.value == MainSection.LIVE_TV
        ) liveVm.previousChannel()
        // These actions are ignored by this dispatcher.
        RemoteShortcutAction.PAGE_TOWARD_FIRST,
        RemoteShortcutAction.PAGE_TOWARD_LAST,
        RemoteShortcutAction.JUMP_TO_FIRST,
        RemoteShortcutAction.JUMP_TO_LAST,
        RemoteShortcutAction.OPEN_SUBTITLE_CONTROLS,
        RemoteShortcutAction.OPEN_AUDIO_CONTROLS,
        RemoteShortcutAction.OPEN_ASPECT_CONTROLS,
        RemoteShortcutAction.TOGGLE_PLAYBACK_INFO -> {
            // No-op here.
        }
    }
}

/**
 * Reads the State at call time, so the caller gets the lambda currently stored rather than one
 * captured earlier.
 */
private fun latestRemoteShortcutDispatchOf(
    latestRemoteShortcutDispatch: State<(RemoteShortcutAction) -> Unit>,
): (RemoteShortcutAction) -> Unit = latestRemoteShortcutDispatch.value

private fun returnToSearch(
    onSelectSection: (MainSection) -> Unit,
    searchReturn: MutableState<MainSection?>,
) {
    // Cleared before selecting Search so the next back press does not match again and return to
    // Search a second time.
    searchReturn.value = null
    onSelectSection(MainSection.SEARCH)
}

private fun openedSeriesOf(openedSeries: State<SeriesEntity?>): SeriesEntity? = openedSeries.value

/**
 * Back handles one layer per press, in this order: fullscreen player, avatar picker, playlist
 * picker, exit dialog, Settings, search return, then rail focus. A visible picker is only closed
 * while the player is not fullscreen.
 */
private fun onBackPressed(
    playerMode: MutableState<PlayerMode>,
    showAvatarPicker: MutableState<Boolean>,
    showPlaylistPicker: MutableState<Boolean>,
    showExit: MutableState<Boolean>,
    selectedSection: MainSection,
    restoreFocus: MutableState<Boolean>,
    onSelectSection: (MainSection) -> Unit,
    searchReturn: MutableState<MainSection?>,
    focusedLayer: MutableState<ShellLayer>,
    focusRail: () -> Unit,
    exitPlayer: () -> Unit,
): () -> Unit = {
    when {
        playerMode.value == PlayerMode.FULLSCREEN -> exitPlayer()
        showAvatarPicker.value -> showAvatarPicker.value = false
        showPlaylistPicker.value -> showPlaylistPicker.value = false
        showExit.value -> showExit.value = false
        // Back from Settings goes to MORE. restoreFocus is set first so it is already true when
        // MORE is selected.
        selectedSection == MainSection.SETTINGS -> {
            restoreFocus.value = true
            onSelectSection(MainSection.MORE)
        }
        // This only applies while the rail is not focused, so with the rail focused, back falls
        // through to the exit dialog instead.
        searchReturn.value == selectedSection && focusedLayer.value != ShellLayer.SIDEBAR -> {
            returnToSearch(onSelectSection, searchReturn)
        }
        // The exit dialog opens only from the rail. From any other layer, the first back moves
        // focus to the rail.
        focusedLayer.value == ShellLayer.SIDEBAR -> showExit.value = true
        else -> focusRail()
    }
}

// State accessors for the back-key and shortcut-key hold tracking.

internal fun backHoldJobOf(backHoldJob: MutableState<Job?>): Job? = backHoldJob.value

internal fun setBackHoldJob(backHoldJob: MutableState<Job?>, job: Job?) {
    backHoldJob.value = job
}

internal fun backLongFiredOf(backLongFired: MutableState<Boolean>): Boolean = backLongFired.value

internal fun setBackLongFired(backLongFired: MutableState<Boolean>, value: Boolean) {
    backLongFired.value = value
}

internal fun shortcutKeyCodeOf(shortcutKeyCode: MutableState<Int>): Int = shortcutKeyCode.value

internal fun setShortcutKeyCode(shortcutKeyCode: MutableState<Int>, value: Int) {
    shortcutKeyCode.value = value
}

internal fun shortcutLongFiredOf(shortcutLongFired: MutableState<Boolean>): Boolean = shortcutLongFired.value

internal fun setShortcutLongFired(shortcutLongFired: MutableState<Boolean>, value: Boolean) {
    shortcutLongFired.value = value
}

internal fun shortcutHoldJobOf(shortcutHoldJob: MutableState<Job?>): Job? = shortcutHoldJob.value

internal fun setShortcutHoldJob(shortcutHoldJob: MutableState<Job?>, job: Job?) {
    shortcutHoldJob.value = job
}
