/*
 * Hosts the app's top-level TV screen: a rail of sections, the selected section's screen, and a
 * player layer that is full screen, docked as a mini window, or reduced to an audio bar.
 * OwnTVShell creates the shared state holders with remember, gets view models and services from
 * Koin, and builds its handlers (exitPlayer, dockPlayer, selectFromNav, back, dispatchShortcut,
 * playLive) from the top-level functions here; those functions take the holders as parameters and
 * change them directly. The playback entry points here start the stream on a view model, record
 * the starting section in zapSource, stop Home's preview and switch playerMode. Leaving full
 * screen goes through onFullscreenExit, which saves resume positions before it stops the player.
 * Key events pass through the goal-toast, rail/back and shortcut handlers in that order before
 * focused content sees them, and Back is resolved one layer per press.
 */
package tv.own.owntv.features.shell

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.mutableLongStateOf
import tv.own.owntv.core.launcher.LauncherContinuationKind
import tv.own.owntv.core.launcher.LauncherIntegrationRepository
import tv.own.owntv.core.sports.MatchNotifications
import tv.own.owntv.core.sports.SportsRepository
import tv.own.owntv.core.live.WatchSession
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import org.koin.compose.koinInject
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import tv.own.owntv.core.download.DownloadActivityTracker
import tv.own.owntv.core.recording.RecordingManager
import tv.own.owntv.core.sync.EpgActivityTracker
import tv.own.owntv.core.sync.SyncActivityTracker
import tv.own.owntv.core.sync.TrendingActivityTracker
import tv.own.owntv.core.weather.WeatherInfo
import tv.own.owntv.features.profiles.ProfilePictureChooser
import tv.own.owntv.features.profiles.ProfilesViewModel
import tv.own.owntv.features.shell.components.AvatarPickerDialog
import tv.own.owntv.features.shell.components.StageClock
import tv.own.owntv.features.shell.components.SyncLine
import tv.own.owntv.features.sports.GoalToast
import tv.own.owntv.ui.stage.StageConfirm
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.core.network.ConnectivityObserver
import tv.own.owntv.features.downloads.DownloadWatchPrompt
import tv.own.owntv.features.downloads.DownloadsScreen
import tv.own.owntv.features.epg.EpgViewModel
import tv.own.owntv.features.epg.GuideStage
import tv.own.owntv.features.home.HomeScreen
import tv.own.owntv.features.home.PanelHomeDashboard
import tv.own.owntv.features.home.PanelSportsEntry
import tv.own.owntv.features.home.continueTiles
import tv.own.owntv.features.live.LiveScreen
import tv.own.owntv.features.live.MaxHeightCollector
import tv.own.owntv.features.more.MoreScreen
import tv.own.owntv.features.movies.MoviesScreen
import tv.own.owntv.features.series.SeriesScreen
import tv.own.owntv.features.settings.SettingsScreen
import tv.own.owntv.features.settings.labelRes
import tv.own.owntv.features.shell.components.ExitDialog
import tv.own.owntv.player.ExoPreviewSurface
import tv.own.owntv.player.MiniPlayer
import tv.own.owntv.player.PlayerHud
import tv.own.owntv.core.database.dao.EpgDao
import tv.own.owntv.core.model.RecordingStatus
import kotlinx.coroutines.flow.map
import tv.own.owntv.player.MpvVideoSurface
import tv.own.owntv.ui.stage.StageSurface
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import java.io.File
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.own.owntv.R
import tv.own.owntv.core.database.dao.ChannelWithWatchedAt
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.RecordingEntity
import tv.own.owntv.core.database.entity.ReminderEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.home.TrendingHomeItem
import tv.own.owntv.core.live.EpgNowNext
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.live.OpenStreamRegistry
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.parser.XtEpgEntry
import tv.own.owntv.core.player.MiniPlayerPosition
import tv.own.owntv.core.reminder.ReminderManager
import tv.own.owntv.core.settings.ClockColors
import tv.own.owntv.core.settings.RemoteShortcutAction
import tv.own.owntv.core.settings.RemoteShortcutBinding
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sports.MatchAlert
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.core.theme.AnimationLevel
import tv.own.owntv.core.ui.stage.PlaylistMark
import tv.own.owntv.features.epg.EpgMatchSummary
import tv.own.owntv.features.shell.components.IncompleteRestoreDialog
import androidx.compose.runtime.produceState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import tv.own.owntv.features.home.ContinueTarget
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveRailItem
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.movies.MovieViewModel
import tv.own.owntv.features.multiview.MultiviewScreen
import tv.own.owntv.features.multiview.MultiviewState
import tv.own.owntv.features.panel.PanelConnection
import tv.own.owntv.features.panel.PanelGuideStatus
import tv.own.owntv.ui.components.RemoteShortcutEnvironment
import tv.own.owntv.ui.components.enterFocus
import tv.own.owntv.ui.components.trapAllFocusExit
import tv.own.owntv.ui.components.trapVerticalFocusExit
import androidx.compose.foundation.focusGroup
import tv.own.owntv.features.search.SearchViewModel
import tv.own.owntv.features.search.SearchScreen
import tv.own.owntv.features.series.SeriesViewModel
import tv.own.owntv.features.shell.components.SettingsStart
import tv.own.owntv.features.shell.components.StagePlaylistMenu
import tv.own.owntv.features.sports.MatchScoreLine
import tv.own.owntv.features.sports.SportsPlayback
import tv.own.owntv.features.sports.SportsScreen
import tv.own.owntv.features.sports.SportsSession
import tv.own.owntv.player.AudioNowPlayingBar
import tv.own.owntv.player.AudioOnlyBadge
import tv.own.owntv.player.AutoFrameRatePrompt
import tv.own.owntv.player.LiveEnginePool
import tv.own.owntv.player.LiveProgramme
import tv.own.owntv.player.MpvPlaybackEngine
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlaybackEngine
import tv.own.owntv.player.PlaybackSession
import tv.own.owntv.player.SleepTimer
import tv.own.owntv.ui.components.InAppToast
import tv.own.owntv.ui.components.InAppToastState
import tv.own.owntv.ui.components.BrowseMode
import tv.own.owntv.ui.components.StorageBrowser
import tv.own.owntv.features.subtitles.SubtitleSearchScreen
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.stageText

/* ────────────────────────── Compose state accessors ──────────────────────────
 * Read (and, for mutable state, write) access to the shell's Compose state holders. */

internal var MutableLongState.railKeyAt: Long
    get() = longValue
    set(v) { longValue = v }
/**
 * These accessors extend the generic holder type, not a particular holder. Any
 * MutableState<Boolean> carries every Boolean-named property below, so the receiver you pass
 * decides which flag is read or written. The property name never does.
 */
private var MutableState<ShellLayer>.focusedLayer: ShellLayer
    get() = value
    set(v) { value = v }
/**
 * Back sets it to true when the rail holds focus and nothing above it is open. The exit dialog is
 * drawn only while it is true, and both its dismiss and the next Back set it to false.
 */
private var MutableState<Boolean>.showExit: Boolean
    get() = value
    set(v) { value = v }
/**
 * Raised by More's avatar action. Back closes this picker before the playlist picker or the exit
 * dialog, as long as the player is not full screen.
 */
private var MutableState<Boolean>.showAvatarPicker: Boolean
    get() = value
    set(v) { value = v }
/**
 * The custom-picture chooser drawn over the avatar picker. Its pick, clear and dismiss callbacks
 * each set it back to false.
 */
private var MutableState<Boolean>.showAvatarChooser: Boolean
    get() = value
    set(v) { value = v }
/**
 * Raised by the playlist-switcher shortcut, and only when more than one playlist exists. Picking a
 * playlist or dismissing the menu sets it back to false.
 */
private var MutableState<Boolean>.showPlaylistPicker: Boolean
    get() = value
    set(v) { value = v }
/**
 * The player layer drawn at the end of OwnTVShell is chosen from this value: FULLSCREEN, MINI,
 * AUDIO, or nothing for NONE.
 */
internal var MutableState<PlayerMode>.playerMode: PlayerMode
    get() = value
    set(v) { value = v }
/**
 * When true, Settings is asked to open straight into adding a guide source. The EPG-settings
 * handlers set it just before selecting Settings.
 */
private var MutableState<Boolean>.openEpgAdd: Boolean
    get() = value
    set(v) { value = v }
/**
 * True asks the next screen shown to put focus back where it was, and screens clear it through
 * their onRestored callbacks. Handlers that start playback set it to false first, so nothing pulls
 * focus away from the player.
 */
internal var MutableState<Boolean>.restoreFocus: Boolean
    get() = value
    set(v) { value = v }
/**
 * The section that a Search result opened. Back returns to Search while this matches the selected
 * section and the content, not the rail, holds focus.
 */
private var MutableState<MainSection>.searchReturn: MainSection
    get() = value
    set(v) { value = v }
/**
 * Asks Home to put focus back on its trending row. It is passed to HomeScreen, and Home's
 * onRestored callback clears it.
 */
private var MutableState<Boolean>.restoreTrendingSearchFocus: Boolean
    get() = value
    set(v) { value = v }
/**
 * Marks a search that Home's trending row started, so that Back from Search returns to Home rather
 * than to the rail.
 */
private var MutableState<Boolean>.trendingSearchActive: Boolean
    get() = value
    set(v) { value = v }
/**
 * Derived in OwnTVShell: true unless the player is full screen, because the full-screen HUD takes
 * the bound keys itself.
 */
internal val State<Boolean>.remoteShortcutsEnabled
    get() = value
/**
 * Clock colours from settings, handed to StageClock through StatusLine.
 */
private val State<ClockColors>.clockColors get() = value
/**
 * The user's key-to-action bindings, collected with an empty-list default until settings load.
 */
internal val State<List<RemoteShortcutBinding>>.remoteShortcutBindings
    get() = value
/**
 * Size of the mini player as a percentage of the shell's width. The mini Box divides it by 100, so
 * 25 gives fillMaxWidth(0.25f), and the height follows from the 16:9 aspect ratio.
 */
internal val State<Int>.miniSizePct get() = value
/**
 * The stored name of the mini player's position. MiniPlayerPosition.fromName turns it into a
 * position.
 */
private val State<String>.miniPosName get() = value
/**
 * Whether the ambient glow setting is on.
 */
private val State<Boolean>.ambientGlowEnabled get() = value
private val State<Boolean>.ambientGlowPulse get() = value
/**
 * The animation level setting for shell transitions.
 */
private val State<AnimationLevel>.shellAnimationLevel get() = value
/**
 * The rail's style from settings.
 */
internal val State<SettingsRepository.NavStyle>.navStyle
    get() = value
/**
 * The rail's size from settings.
 */
internal val State<SettingsRepository.NavSize>.navSize get() = value
private val State<SettingsRepository.NavSize>.navWiden get() = value
private val State<SettingsRepository.NavLength>.navLength get() = value
/**
 * How long, in milliseconds, the rail stays visible without input before it hides.
 */
private val State<Int>.navHideAfterMs get() = value
/**
 * Count per section, drawn to the right of the rail label. A section missing from the map shows no
 * count.
 */
private val State<Map<MainSection, Int>>.railCounts get() = value
/**
 * The data railDetail turns into the second line under each rail label.
 */
private val State<RailDetails>.railDetails get() = value
/**
 * The holder stores a callback. Reading the property returns the lambda itself, so a caller
 * invokes it as homeEntry() after the read.
 */
private var MutableState<() -> Boolean>.homeEntry: () -> Boolean
    get() = value
    set(v) { value = v }
private var MutableState<() -> Boolean>.guideEntry: () -> Boolean
    get() = value
    set(v) { value = v }
private var MutableState<() -> Boolean>.vodEntry: () -> Boolean
    get() = value
    set(v) { value = v }
private var MutableState<() -> Boolean>.downloadsEntry: () -> Boolean
    get() = value
    set(v) { value = v }
private var MutableState<() -> Boolean>.moreEntry: () -> Boolean
    get() = value
    set(v) { value = v }
private var MutableState<() -> Boolean>.sportsEntry: () -> Boolean
    get() = value
    set(v) { value = v }
/**
 * Passed to SettingsScreen as its start. SettingsStart(group, search) picks the settings group to
 * open and whether settings search opens with it.
 */
private var MutableState<SettingsStart>.settingsStart: SettingsStart
    get() = value
    set(v) { value = v }
/**
 * The bounds handed to StagePlaylistMenu as pillBounds, so the menu can place itself against the
 * pill.
 */
private var MutableState<Rect>.playlistPillBounds: Rect
    get() = value
    set(v) { value = v }
/**
 * Written by onFocusChanged on the mini and audio player boxes. focusShellOrNowPlaying reads it to
 * decide which way the held-Back toggle moves focus.
 */
private var MutableState<Boolean>.miniHasFocus: Boolean
    get() = value
    set(v) { value = v }
/**
 * Which kind of item the subtitle controller serves. NONE makes subtitle search and local-file
 * loading unreachable in the HUD.
 */
private val State<SubtitleController.Context>.subtitleContext get() = value
/**
 * Opens SubtitleSearchScreen over the full-screen player. The screen's dismiss sets it back to
 * false.
 */
private var MutableState<Boolean>.showSubtitleSearch: Boolean
    get() = value
    set(v) { value = v }
/**
 * Opens the storage browser for a local subtitle file. Picking or cancelling closes it.
 */
private var MutableState<Boolean>.showLocalSubPicker: Boolean
    get() = value
    set(v) { value = v }
private val State<Long>.budgetRefusedAt get() = value
private var MutableState<Boolean>.budgetNoticeShown: Boolean
    get() = value
    set(v) { value = v }

/* The shell's handlers read and write these holders through accessor functions named as Java
 * would see the properties above (`setPlayerMode(state, mode)` for `state.playerMode = mode`). */
internal fun <T> setRestoreFocus(state: MutableState<T>, value: T) { state.value = value }
/**
 * Generic over T, so it accepts any MutableState; callers pass the PlayerMode holder. Writing the
 * value recomposes the player layer.
 */
internal fun <T> setPlayerMode(state: MutableState<T>, value: T) { state.value = value }
/**
 * Reads the current mode. The transition helpers below compare it to MINI or NONE before they act.
 */
internal fun playerMode(state: MutableState<PlayerMode>): PlayerMode = state.playerMode
/**
 * zapSource records which section started playback. It decides later whether the HUD runs in live
 * mode, which engine the docked player uses, and whether channel shortcuts apply.
 */
internal fun <T> setZapSource(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> getZapSource(state: State<T>): T = state.value
/**
 * Reads whether the live stream plays on the Exo preview engine instead of mpv. isLiveOnExo below
 * returns the same value.
 */
private fun liveOnExo(state: State<Boolean>): Boolean = state.liveOnExo
private fun isLiveOnExo(state: State<Boolean>): Boolean = state.liveOnExo
/**
 * Reads the flag that allows up and down zapping in the audio bar and the HUD.
 */
private fun canZapLive(state: State<Boolean>): Boolean = state.liveCanZap
/**
 * Reads whether the mini or audio player box currently contains focus.
 */
private fun miniHasFocus(state: MutableState<Boolean>): Boolean = state.miniHasFocus
/**
 * Reads whether the current Search was opened from Home's trending row.
 */
private fun isTrendingSearchActive(state: MutableState<Boolean>): Boolean = state.trendingSearchActive
private fun <T> setSearchReturn(state: MutableState<T>, value: T) { state.value = value }

/** Routes the player's "previous channel" action to the live view model while the effect is active. */
private fun livePreviousEffect(playbackSession: PlaybackSession, liveVm: LiveViewModel, scope: DisposableEffectScope): DisposableEffectResult = with(scope) {
    // Installs the previous-channel callback on the shared playback session. The ClearLivePrevious
    // result is what runs when this effect leaves composition, which happens when the live
    // full-screen branch goes away.
    playbackSession.livePrevious = { liveVm.previousChannel() }; ClearLivePrevious(playbackSession)
}

/**
 * Whether up and down may change the live channel.
 */
private val State<Boolean>.liveCanZap get() = value
/**
 * Whether the live stream plays on the preview engine.
 */
private val State<Boolean>.liveOnExo get() = value
/**
 * The channel watched before the current one. The HUD offers the previous-channel action only
 * while this is non-null.
 */
private val State<ChannelEntity?>.previousLiveChannel get() = value
/**
 * True while a catch-up programme plays. A catch-up does not count as live in the full-screen
 * branch.
 */
private val State<Boolean>.catchupActive get() = value
/**
 * True when the main player is on ExoPlayer. Together with a positive duration, it tells
 * OwnTVShell that an item has loaded.
 */
private val State<Boolean>.vodExoActive get() = value
/**
 * Settings › Auto frame rate. It is passed to both video surfaces and to the prompt.
 */
private val State<Boolean>.autoFrameRate
    get() = value
/**
 * Whether auto frame rate should also match resolution. Only the mpv surface receives it.
 */
private val State<Boolean>.afrMatchResolution
    get() = value
/**
 * Seconds to pause for a display mode switch, passed to the mpv surface.
 */
private val State<Int>.afrPauseSecs get() = value
/**
 * Whether the auto-frame-rate offer has been answered. While it is true, the prompt stays away.
 */
private val State<Boolean>.afrPrompted get() = value
/**
 * Enables tune-by-number in the live HUD.
 */
private val State<Boolean>.directTuneEnabled get() = value
/**
 * Whether the live stream can be rewound. It is passed to the HUD as canRewind.
 */
private val State<Boolean>.canRewindLive get() = value
private val State<Boolean>.onLocalCopy get() = value
private val State<Boolean>.timeshifted get() = value
/**
 * The section that started the current playback. OwnTVShell starts it at LIVE_TV.
 */
private var MutableState<MainSection>.zapSource: MainSection
    get() = value
    set(v) { value = v }
/**
 * Programmes for the live timeline, as a list of LiveProgramme.
 */
private val State<List<LiveProgramme>>.timelineProgrammes
    get() = value
/**
 * The full-screen channel-list overlay. Leaving full screen hides it.
 */
private var MutableState<Boolean>.showChannelList: Boolean
    get() = value
    set(v) { value = v }
/**
 * The full-screen watch-history overlay. Leaving full screen hides it.
 */
private var MutableState<Boolean>.showHistoryList: Boolean
    get() = value
    set(v) { value = v }
/**
 * Settings toggle that shows the Multiview entry on Live TV.
 */
private val State<Boolean>.multiviewEnabled get() = value
/**
 * Derived: true only when zapSource is LIVE_TV and a channel is selected. The HUD's record action
 * depends on it.
 */
private val State<Boolean>.recordWatchingEnabled
    get() = value
/**
 * Whether left and right rewind live TV instead of seeking.
 */
private val State<Boolean>.liveLeftRightRewinds get() = value

/**
 * Reads the tile count from settings. OwnTVShell collects it with a default of 4 until the stored
 * value arrives.
 */
private fun multiviewTileCount(state: State<Int>): Int {
    val multiviewState by state
    return multiviewState
}

/** The active multiview combined view (null = off). */
private fun multiview(state: MutableState<MultiviewState?>): MultiviewState? {
    // Declared with var so the same delegate form serves both the read here and the write in
    // setMultiview.
    var multiviewState by state
    return multiviewState
}

/**
 * Setting null removes the wall from the shell. The caller releases the tiles first, as
 * clearMultiview and the multiview handlers do.
 */
private fun setMultiview(state: MutableState<MultiviewState?>, value: MultiviewState?) { var multiviewState by state; multiviewState = value }

/**
 * Index of the tile waiting for a channel, or null when none is waiting. While it is set, the wall
 * is hidden so the Live TV list can be used to pick.
 */
private fun multiviewPickFor(state: MutableState<Int?>): Int? {
    var multiviewPickForState by state
    return multiviewPickForState
}

private fun setMultiviewPickFor(state: MutableState<Int?>, value: Int?) { var multiviewPickForState by state; multiviewPickForState = value }

/**
 * Reads a multiview state that cannot be null.
 */
fun currentMultiview(state: State<MultiviewState>): MultiviewState {
    val multiviewState by state
    return multiviewState
}

/**
 * The channels marked for multiview in the Live TV screen.
 */
private fun multiviewSelection(state: State<out List<ChannelEntity>>): List<ChannelEntity> {
    val multiviewSelectionState by state
    return multiviewSelectionState
}

/**
 * The channels that zapping moves through.
 */
private fun zapChannels(state: State<out List<ChannelEntity>>): List<ChannelEntity> {
    val zapChannelsState by state
    return zapChannelsState
}

private fun zapListTitle(state: State<String>): String { val zapListTitleState by state; return zapListTitleState }

/**
 * The key of the list currently used for zapping.
 */
private fun zapListKey(state: State<out LiveKey>): LiveKey { val zapListKeyState by state; return zapListKeyState }

/**
 * Whether the live category browser is open.
 */
private fun showCategoryBrowser(state: State<Boolean>): Boolean {
    val showCategoryBrowserState by state
    return showCategoryBrowserState
}

private fun browserRailItems(state: State<out List<LiveRailItem>>): List<LiveRailItem> { val browserRailItemsState by state; return browserRailItemsState }

private fun browserRailCounts(state: State<out Map<LiveKey, Int>>): Map<LiveKey, Int> { val browserRailCountsState by state; return browserRailCountsState }

/**
 * Reads a selected channel from a holder that cannot hold null.
 */
fun previewChannel(state: State<ChannelEntity>): ChannelEntity {
    val channel by state
    return channel
}

private fun playerRecording(state: State<RecordingEntity>): RecordingEntity { val playerRecordingState by state; return playerRecordingState }

/**
 * Guide entries keyed by channel id, for overlays.
 */
private fun overlayProgrammes(state: State<out Map<Long, XtEpgEntry>>): Map<Long, XtEpgEntry> { val overlayProgrammesState by state; return overlayProgrammesState }

private fun overlayFavoriteIds(state: State<out Set<Long>>): Set<Long> { val overlayFavoriteIdsState by state; return overlayFavoriteIdsState }

/**
 * Playlist marks keyed by channel id.
 */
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

/**
 * Now-playing titles keyed by channel id.
 */
private fun overlayNowPlaying(state: State<out Map<Long, String>>): Map<Long, String> { val overlayNowPlayingState by state; return overlayNowPlayingState }

/** Watch-history entries. */
private fun historyEntries(state: State<out List<ChannelWithWatchedAt>>): List<ChannelWithWatchedAt> { val historyEntriesState by state; return historyEntriesState }

/** Continue-watching target (null = none). */
private fun continueTarget(state: State<ContinueTarget?>): ContinueTarget? { val continueTargetState by state; return continueTargetState }

/** Puts the player into fullscreen for [origin], stopping previews and leaving audio-only. */
fun openFullscreen(
    selectedSection: MainSection, homeVm: HomeViewModel, liveVm: LiveViewModel, subtitleController: SubtitleController, player: OwnTVPlayer, restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>, playerMode: MutableState<PlayerMode>, origin: MainSection = selectedSection
) {
    // Cleared first, so no screen restores its own focus while the player takes over.
    setRestoreFocus(restoreFocus, false)
    // Subtitles are bound to the main player for every stream opened through this path too.
    subtitleController.attach(player)
    // In this order: record origin as zapSource; stop Home's preview; drop live-on-Exo unless
    // origin is Live TV; clear subtitles unless origin is Movies, Series or Downloads, which keep
    // the controller just attached; then leave audio-only on the main player and on the preview
    // engine. runCatching keeps a throwing preview-engine call from stopping the mode switch. From
    // AUDIO with origin LIVE_TV, liveOnExo stays, subtitles are cleared, audio-only ends, and the
    // mode becomes FULLSCREEN.
    setZapSource(zapSource, origin); homeVm.stopPreview(); if (origin != MainSection.LIVE_TV) liveVm.clearLiveOnExo(); if (origin != MainSection.MOVIES && origin != MainSection.SERIES && origin != MainSection.DOWNLOADS) subtitleController.clear(); player.exitAudioOnly(); runCatching { liveVm.previewEngine.exitAudioOnly() }
    // A mini player keeps its mode; otherwise switch to fullscreen.
    if (playerMode(playerMode) != PlayerMode.MINI) setPlayerMode(playerMode, PlayerMode.FULLSCREEN)
}

/**
 * Runs as exitPlayer in OwnTVShell. It also serves as the sleep timer's stop action, and it is
 * what Back does over the full-screen player.
 */
private fun onFullscreenExit(
    movieVm: MovieViewModel, seriesVm: SeriesViewModel, resumeVideo: () -> Unit, liveVm: LiveViewModel, player: OwnTVPlayer, subtitleController: SubtitleController, selectedSection: MainSection, focusRail: () -> Unit,
    playerModeState: MutableState<PlayerMode>, showChannelListState: MutableState<Boolean>, showHistoryListState: MutableState<Boolean>, restoreFocusState: MutableState<Boolean>
) {
    // Resume positions are saved before player.stop() on the next line, so they reflect where
    // viewing ended. OwnTVShell passes an empty resumeVideo.
    movieVm.saveProgressNow(); seriesVm.saveEpisodeProgressNow(); resumeVideo()
    // Sets the mode to NONE and hides the channel, history and category overlays. It tells the
    // live view model, stops the player and clears subtitles. Live-on-Exo survives only while Live
    // TV is the selected section, so its preview can continue. Last, it asks screens to restore
    // focus and focuses the rail.
    setPlayerMode(playerModeState, PlayerMode.NONE); showChannelListState.showChannelList = false; showHistoryListState.showHistoryList = false; liveVm.hideCategoryBrowser(); liveVm.onFullscreenExited(); player.stop(); subtitleController.clear(); if (selectedSection != MainSection.LIVE_TV) liveVm.clearLiveOnExo(); setRestoreFocus(restoreFocusState, true); focusRail()
}

/**
 * Calls exitPlayer only when some player layer is showing, so a call with nothing playing changes
 * nothing.
 */
private fun exitPlayerIfActive(exitPlayer: () -> Unit, playerModeState: MutableState<PlayerMode>) {
    if (playerMode(playerModeState) != PlayerMode.NONE) exitPlayer()
}

/** Builds a multiview wall: stops current playback, then fills tiles with
 *  [first] and the [extra] channels (skipping duplicates of [first]),
 *  adding tiles as needed. */
private fun buildMultiview(
    liveVm: LiveViewModel, player: OwnTVPlayer, enginePool: LiveEnginePool, streamRegistry: OpenStreamRegistry,
    tileCountState: State<Int>, first: ChannelEntity?, extra: List<ChannelEntity>
): MultiviewState {
    // Both the preview engine and the main player stop before the tiles open their own streams.
    liveVm.previewEngine.stop(); player.stop()
    // The wall starts with the tile count from settings, 4 unless changed.
    val state = MultiviewState(enginePool, streamRegistry, liveVm, multiviewTileCount(tileCountState))
    // tile is the next free index. first, when given, always takes tile 0.
    var tile = 0
    if (first != null) { state.fill(tile, first); tile++ }
    // The filter drops entries with first's id; with no first, nothing is dropped. Example with 4
    // tiles, first A, and extra [A, B, C, D, E]: A is dropped, B, C and D fill tiles 1 to 3, and E
    // calls addTile.
    extra.filter { first == null || it.id != first.id }.forEach { ch ->
        if (tile >= state.tiles.size) state.addTile()
        // The size is checked again after addTile. When addTile leaves the size unchanged, the
        // channel is skipped and tile does not advance.
        if (tile < state.tiles.size) { state.fill(tile, ch); tile++ }
    }
    // The Live TV selection has been used up once the wall is built.
    liveVm.clearMultiviewSelection()
    return state
}

/**
 * Reads through State so the sleep timer always gets the exitPlayer of the latest composition.
 */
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
    // Runs only when a wall exists. All tiles are released before the state is dropped, and any
    // pending tile pick is cleared with it.
    multiview(multiviewState)?.let { it.releaseAll(); setMultiview(multiviewState, null); setMultiviewPickFor(multiviewPickForState, null) }
    // Checked again here, as exitPlayer resets focus and overlays even when no tile was playing.
    if (playerMode(playerModeState) != PlayerMode.NONE) exitPlayer()
    liveVm.stopPreview()
}

/** Points the sleep timer at the current stop-for-sleep action while the effect is active. */
private fun sleepTimerEffect(sleepTimer: SleepTimer, stopForSleepState: State<out () -> Unit>, scope: DisposableEffectScope): DisposableEffectResult = with(scope) {
    // The lambda reads the state each time it is called. The effect is keyed only on sleepTimer,
    // so it is not restarted, yet the timer still calls the current exitPlayer.
    sleepTimer.stopPlayback = { stopForSleep(stopForSleepState)() }
    // The returned result decides what happens to sleepTimer when the effect leaves composition.
    SleepTimerOnDispose(sleepTimer)
}

/** Switches the player to MINI and returns focus to the rail. */
private fun enterMiniPlayer(
    resumeVideo: () -> Unit, focusRail: () -> Unit, playerModeState: MutableState<PlayerMode>, restoreFocusState: MutableState<Boolean>
) {
    // OwnTVShell's dockPlayer passes an empty resumeVideo.
    resumeVideo()
    // MINI keeps the stream playing and draws it in the corner window chosen by miniPos.
    setPlayerMode(playerModeState, PlayerMode.MINI)
    // restoreFocus is set before focusRail, so the screen behind the player puts its focus back
    // when it recomposes.
    setRestoreFocus(restoreFocusState, true)
    focusRail()
}

/** Switches to audio-only on the engine that is playing and returns focus to the rail. */
private fun enterAudioOnlyMode(
    liveVm: LiveViewModel, mpvEngine: MpvPlaybackEngine, focusRail: () -> Unit, liveOnExoState: State<Boolean>, playerModeState: MutableState<PlayerMode>,
    restoreFocusState: MutableState<Boolean>
) {
    // The engine actually playing is chosen: the preview engine for live-on-Exo, mpv for
    // everything else. Only that engine enters audio-only.
    val engine: PlaybackEngine = if (liveOnExo(liveOnExoState)) liveVm.previewEngine else mpvEngine; engine.enterAudioOnly()
    // AUDIO swaps the picture for the bottom audio bar.
    setPlayerMode(playerModeState, PlayerMode.AUDIO)
    setRestoreFocus(restoreFocusState, true)
    focusRail()
}

/**
 * Reads the flag for a docked player that is playing.
 */
private fun dockedPlaying(state: State<Boolean>): Boolean = state.value

/**
 * Reads the flag for a rail hidden after idle time.
 */
private fun railIdleHidden(state: MutableState<Boolean>): Boolean { var railIdleHiddenState by state; return railIdleHiddenState }

private fun setRailIdleHidden(state: MutableState<Boolean>, value: Boolean) { var railIdleHiddenState by state; railIdleHiddenState = value }

/**
 * Reads the flag for a focused cluster.
 */
private fun clusterFocused(state: MutableState<Boolean>): Boolean { var clusterFocusedState by state; return clusterFocusedState }

private fun setClusterFocused(state: MutableState<Boolean>, value: Boolean) { var clusterFocusedState by state; clusterFocusedState = value }

/**
 * Reads the flag for a focused rail.
 */
private fun railFocused(state: MutableState<Boolean>): Boolean { var railFocusedState by state; return railFocusedState }

fun setRailFocused(state: MutableState<Boolean>, value: Boolean) { var railFocusedState by state; railFocusedState = value }

/**
 * The Sports panel's mode string. The shell sets "streams" or "sports" before it opens Sports.
 */
private fun panelMode(state: MutableState<String?>): String? { var panelModeState by state; return panelModeState }

private fun setPanelMode(state: MutableState<String?>, value: String?) { var panelModeState by state; panelModeState = value }

/** Moves focus into the mini or audio-only player controls, if one is showing. */
private fun focusPlayerEntry(
    playerModeState: MutableState<PlayerMode>, miniEntryFocus: FocusRequester, audioEntryFocus: FocusRequester
) {
    // requestFocus throws when its requester is not attached to a composed node, for example while
    // the mini player has not drawn yet. runCatching makes that a no-op.
    when (playerMode(playerModeState)) {
        PlayerMode.MINI -> runCatching { miniEntryFocus.requestFocus() }
        PlayerMode.AUDIO -> runCatching { audioEntryFocus.requestFocus() }
        else -> Unit
    }
}

private fun focusShellOrNowPlaying(
    enterNowPlaying: () -> Unit, miniHasFocusState: MutableState<Boolean>, shellContentFocus: FocusRequester
) {
    // A toggle: when the docked player holds focus, focus goes back to the screen; otherwise
    // enterNowPlaying moves it into the player controls.
    if (miniHasFocus(miniHasFocusState)) runCatching { shellContentFocus.requestFocus() } else enterNowPlaying()
}

private fun continueLastWatched(
    continueTargetState: State<ContinueTarget?>, scope: CoroutineScope, liveVm: LiveViewModel, movieVm: MovieViewModel, seriesVm: SeriesViewModel, selectedSection: MainSection, homeVm: HomeViewModel,
    subtitleController: SubtitleController, player: OwnTVPlayer, restoreFocusState: MutableState<Boolean>, zapSourceState: MutableState<MainSection>, playerModeState: MutableState<PlayerMode>
) {
    // Does nothing when there is no continue target.
    continueTarget(continueTargetState)?.let { target ->
        scope.launch {
            // playContinueTarget runs in a coroutine on scope. This function returns before playback
            // is opened.
            playContinueTarget(target, liveVm, movieVm, seriesVm, selectedSection, homeVm, subtitleController, player, restoreFocusState, zapSourceState, playerModeState)
        }
    }
}

// Handlers for section selection, remote shortcut dispatch and the back key,
// plus the accessors for the back-key and shortcut-key hold state.

private fun onSectionSelected(
    scope: CoroutineScope,
    searchVm: SearchViewModel,
    playerMode: MutableState<PlayerMode>,
    trendingSearchActive: MutableState<Boolean>,
    restoreTrendingSearchFocus: MutableState<Boolean>,
    focusScreen: suspend () -> Unit,
    dockPlayer: () -> Unit,
    onSelectSection: (MainSection) -> Unit,
): (MainSection) -> Unit = { section: MainSection ->
    if (playerMode.value == PlayerMode.FULLSCREEN) dockPlayer()
    onSearchSectionSelected(searchVm, onSelectSection, trendingSearchActive, restoreTrendingSearchFocus, section)
    // Focus enters the selected section's screen once it is drawn.
    scope.launch { focusScreen() }
}

/**
 * Returns the handler that turns a bound remote key into an action. Each action checks the current
 * player mode first, so a key bound to a player action does nothing while nothing plays.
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
        // The OPEN_ actions go through the rail's selection path. A full-screen player is docked
        // first, the search flags are reset, and focus enters the opened screen.
        RemoteShortcutAction.OPEN_HOME -> openShortcutSection(MainSection.HOME)
        RemoteShortcutAction.OPEN_LIVE_TV -> openShortcutSection(MainSection.LIVE_TV)
        RemoteShortcutAction.OPEN_MOVIES -> openShortcutSection(MainSection.MOVIES)
        RemoteShortcutAction.OPEN_SERIES -> openShortcutSection(MainSection.SERIES)
        RemoteShortcutAction.OPEN_DOWNLOADS -> openShortcutSection(MainSection.DOWNLOADS)
        RemoteShortcutAction.OPEN_GUIDE -> openShortcutSection(MainSection.EPG)
        RemoteShortcutAction.OPEN_SEARCH -> openShortcutSection(MainSection.SEARCH)
        RemoteShortcutAction.OPEN_SETTINGS -> openShortcutSection(MainSection.SETTINGS)
        // The profile switcher opens over the shell, so a full-screen player is docked or stopped
        // first.
        RemoteShortcutAction.OPEN_PROFILE_SWITCHER -> {
            if (playerMode.value == PlayerMode.FULLSCREEN) dockPlayer()
            onSwitchProfile()
        }
        RemoteShortcutAction.OPEN_PLAYLIST_SWITCHER -> {
            if (playerMode.value == PlayerMode.FULLSCREEN) dockPlayer()
            // With one playlist or none, the switcher has nothing to switch to, so the picker
            // stays closed.
            if (playlists.size > 1) showPlaylistPicker.value = true
        }
        // Does nothing when Home has no continue target.
        RemoteShortcutAction.CONTINUE_LAST_WATCHED -> continueLastWatched()
        RemoteShortcutAction.FOCUS_NOW_PLAYING -> enterNowPlaying()
        // Expanding applies only to a docked player, MINI or AUDIO.
        RemoteShortcutAction.EXPAND_NOW_PLAYING -> if (
            playerMode.value == PlayerMode.MINI || playerMode.value == PlayerMode.AUDIO
        ) expandPlayer()
        // Docking applies only to a full-screen player. Whether dockPlayer docks or stops depends
        // on the mini-player setting.
        RemoteShortcutAction.ENTER_MINI_PLAYER -> if (playerMode.value == PlayerMode.FULLSCREEN) dockPlayer()
        // Audio-only is reachable from full screen or mini, but not from AUDIO itself or NONE.
        RemoteShortcutAction.ENTER_AUDIO_MODE -> if (
            playerMode.value == PlayerMode.FULLSCREEN || playerMode.value == PlayerMode.MINI
        ) toAudioMode()
        // Toggles the docked engine, which is the preview engine for live-on-Exo and mpv
        // otherwise.
        RemoteShortcutAction.PLAY_PAUSE -> if (playerMode.value != PlayerMode.NONE) dockedEngine.togglePlayPause()
        // Applies only while a live channel plays behind live, which means a live offset above
        // zero seconds.
        RemoteShortcutAction.RETURN_TO_LIVE -> if (
            playerMode.value != PlayerMode.NONE &&
            zapSource.value == MainSection.LIVE_TV &&
            timeshifted.value
        ) liveVm.goToLive()
        // Applies to any live playback, whether or not it is timeshifted.
        RemoteShortcutAction.PREVIOUS_CHANNEL -> if (
            playerMode.value != PlayerMode.NONE &&
            zapSource.value == MainSection.LIVE_TV
        ) liveVm.previousChannel()
        // These actions are meant for the full-screen HUD. The shell's handlers are switched off
        // there, so these arrive here only outside full screen, where they do nothing.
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
 * Reads the dispatcher that the holder has most recently stored.
 */
private fun latestRemoteShortcutDispatchOf(
    latestRemoteShortcutDispatch: State<(RemoteShortcutAction) -> Unit>,
): (RemoteShortcutAction) -> Unit = latestRemoteShortcutDispatch.value

/**
 * Clears searchReturn, then selects Search.
 */
private fun returnToSearch(
    onSelectSection: (MainSection) -> Unit,
    searchReturn: MutableState<MainSection?>,
) {
    // Cleared first, so the next Back from Search does not loop back through this rule.
    searchReturn.value = null
    onSelectSection(MainSection.SEARCH)
}

/**
 * Reads the series currently opened, or null.
 */
private fun openedSeriesOf(openedSeries: State<SeriesEntity?>): SeriesEntity? = openedSeries.value

/**
 * Back handles one layer per press, in this order: fullscreen player, avatar picker, playlist
 * picker, exit dialog, Settings, home return, search return, then rail focus. A visible picker is
 * only closed while the player is not fullscreen.
 */
internal fun onBackPressed(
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
    homeReturn: MutableState<MainSection?>,
    trendingSearchActive: MutableState<Boolean>,
    restoreTrendingSearchFocus: MutableState<Boolean>,
): () -> Unit = {
    when {
        // Back over the full-screen player goes through exitPlayer. Pickers and dialogs drawn
        // behind it are left as they are.
        playerMode.value == PlayerMode.FULLSCREEN -> exitPlayer()
        showAvatarPicker.value -> showAvatarPicker.value = false
        showPlaylistPicker.value -> showPlaylistPicker.value = false
        showExit.value -> showExit.value = false
        // Settings always goes back to More, with focus restored there.
        selectedSection == MainSection.SETTINGS -> onMoreSelected(onSelectSection, restoreFocus)
        // A section that Home opened (a favourite's movie or series) goes back to Home.
        homeReturn.value == selectedSection -> {
            // Cleared so the next Back takes the normal path.
            homeReturn.value = null
            // Set before selecting Home, so Home can put focus back on the row that opened the
            // item.
            restoreFocus.value = true
            onSelectSection(MainSection.HOME)
        }
        // A search that Home's trending row opened goes back to Home, onto that row.
        selectedSection == MainSection.SEARCH && trendingSearchActive.value ->
            onTrendingHomeSelected(onSelectSection, trendingSearchActive, restoreTrendingSearchFocus, restoreFocus)
        // Example: a search result opens a movie, so searchReturn is MOVIES. Back from the movie's
        // content returns to Search, while Back with the rail focused falls through to the exit
        // dialog.
        searchReturn.value == selectedSection && focusedLayer.value != ShellLayer.SIDEBAR -> {
            returnToSearch(onSelectSection, searchReturn)
        }
        // Reached only when no rule above applied and the rail holds focus.
        focusedLayer.value == ShellLayer.SIDEBAR -> showExit.value = true
        else -> focusRail()
    }
}

// State accessors for the back-key and shortcut-key hold tracking.

internal fun backHoldJobOf(backHoldJob: MutableState<Job?>): Job? = backHoldJob.value

/**
 * Stores the job that times a held Back key.
 */
internal fun setBackHoldJob(backHoldJob: MutableState<Job?>, job: Job?) {
    backHoldJob.value = job
}

/**
 * Reads whether a held Back key has already fired its long-press action.
 */
internal fun backLongFiredOf(backLongFired: MutableState<Boolean>): Boolean = backLongFired.value

internal fun setBackLongFired(backLongFired: MutableState<Boolean>, value: Boolean) {
    backLongFired.value = value
}

/**
 * The key code of the shortcut key currently held. OwnTVShell starts it at 0.
 */
internal fun shortcutKeyCodeOf(shortcutKeyCode: MutableState<Int>): Int = shortcutKeyCode.value

internal fun setShortcutKeyCode(shortcutKeyCode: MutableState<Int>, value: Int) {
    shortcutKeyCode.value = value
}

/**
 * Reads whether the held shortcut key has already fired its long-press action.
 */
internal fun shortcutLongFiredOf(shortcutLongFired: MutableState<Boolean>): Boolean = shortcutLongFired.value

internal fun setShortcutLongFired(shortcutLongFired: MutableState<Boolean>, value: Boolean) {
    shortcutLongFired.value = value
}

/**
 * Stores the job that times a held shortcut key.
 */
internal fun shortcutHoldJobOf(shortcutHoldJob: MutableState<Job?>): Job? = shortcutHoldJob.value

internal fun setShortcutHoldJob(shortcutHoldJob: MutableState<Job?>, job: Job?) {
    shortcutHoldJob.value = job
}

// Leaving the trending search (or re-entering Search) always starts from an empty query.
private fun onSearchSectionSelected(
    searchVm: SearchViewModel,
    onSelectSection: (MainSection) -> Unit,
    trendingSearchActive: MutableState<Boolean>,
    restoreTrendingSearchFocus: MutableState<Boolean>,
    section: MainSection
) {
    // Both leaving a trending search and entering Search directly reset the query and the two
    // trending flags. A plain switch between other sections leaves them untouched.
    if (isTrendingSearchActive(trendingSearchActive) || section == MainSection.SEARCH) {
        searchVm.setQuery("")
        trendingSearchActive.trendingSearchActive = false
        restoreTrendingSearchFocus.restoreTrendingSearchFocus = false
    }
    // Runs even when no reset happened, so every section choice reaches the caller.
    onSelectSection(section)
}

/**
 * The audio bar's inputs. Live streams step channels through zapping, everything else steps
 * through the playing item's previous and next entries, and the favourite state belongs to the
 * live channel.
 */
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
    // An item counts as live when it plays on the preview engine or the main player reports live
    // content.
    val isLiveStream = isLiveOnExo(liveOnExo) || player.isLiveContent()
    // Zapping is offered only for live streams started from Live TV while zapping is allowed.
    // remember(liveVm) keeps the bound reference the same across recompositions.
    val zapFn = if (!isLiveStream) null
        else if (getZapSource(zapSource) == MainSection.LIVE_TV && canZapLive(liveCanZap)) remember(liveVm) { liveVm::zap } else null

    // The same engine choice as dockedEngine, but without the zapSource condition.
    val audioEngine: PlaybackEngine = if (isLiveOnExo(liveOnExo)) liveVm.previewEngine else mpvEngine
    // The navigation state of the engine shown in the bar. Only the non-live branches below use
    // it.
    val vodNav by audioEngine.nav.collectAsStateWithLifecycle()
    // Live: previous and next are available exactly when zapping is. Otherwise the engine's nav
    // decides.
    val canPrev = if (isLiveStream) zapFn != null else vodNav.hasPrev
    val canNext = if (isLiveStream) zapFn != null else vodNav.hasNext
    // -1 zaps to the previous channel and +1 to the next. A non-live item cannot be on the preview
    // engine, since liveOnExo already makes it live, so calling mpvEngine here reaches the engine
    // the bar shows.
    val goPrev: () -> Unit = remember(isLiveStream, zapFn, mpvEngine) { { if (isLiveStream) zapFn?.invoke(-1) else mpvEngine.previous() } }
    val goNext: () -> Unit = remember(isLiveStream, zapFn, mpvEngine) { { if (isLiveStream) zapFn?.invoke(1) else mpvEngine.next() } }
    // focusable together with audioEntryFocus lets focusPlayerEntry move focus into the bar.
    AudioNowPlayingBar(audioEngine, isLiveStream, canPrev, canNext, goPrev, goNext, expandPlayer, exitPlayer,
        focusable = true, entryFocusRequester = audioEntryFocus,
        favorite = favActive, onToggleFavorite = favToggle)
}

/**
 * Plays a guide channel. The zap neighbours passed in are not used here.
 */
private fun onGuideChannelSelected(
    liveVm: LiveViewModel,
    homeVm: HomeViewModel,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    ch: ChannelEntity,
    neighbours: List<ChannelEntity>
) {
    // Cleared before playback starts, so no screen restores its own focus.
    setRestoreFocus(restoreFocus, false)
    // The view model starts the channel before the mode changes.
    liveVm.watchFromGuide(ch)
    // A guide pick always counts as Live TV, whatever section it came from.
    setZapSource(zapSource, MainSection.LIVE_TV)
    // Home's preview stops, so two streams do not play at once.
    homeVm.stopPreview()
    // An external player takes over the screen itself, so stay out of fullscreen then.
    if (playerMode.playerMode != PlayerMode.MINI && !liveVm.externalPlayerOn.value) {
        // A docked mini player stays docked and keeps playing the new channel.
        setPlayerMode(playerMode, PlayerMode.FULLSCREEN)
    }
}

/**
 * Plays a past programme of a channel from the archive.
 */
private fun onCatchupSelected(
    liveVm: LiveViewModel,
    homeVm: HomeViewModel,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    ch: ChannelEntity,
    prog: EpgProgrammeEntity
) {
    // Cleared before playback starts, so no screen restores its own focus.
    setRestoreFocus(restoreFocus, false)
    // A catch-up programme does not count as live, so the full-screen HUD treats it as non-live.
    liveVm.playCatchupProgramme(ch, prog)
    // The zap source is Live TV for catch-ups as well.
    setZapSource(zapSource, MainSection.LIVE_TV)
    homeVm.stopPreview()
    // Unlike the guide path, an external player does not block full screen here.
    if (playerMode.playerMode != PlayerMode.MINI) {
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
    // Overwrites any earlier start, so each entry opens the category it names.
    settingsStart.settingsStart = SettingsStart(group, search)
    // SettingsScreen reads settingsStart as it composes.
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
    // Playback has already started on a view model when this runs; this only switches the shell
    // into the player.
    setRestoreFocus(restoreFocus, false)
    // The current section becomes the zap source. Playing from Home therefore counts as HOME, not
    // as LIVE_TV.
    setZapSource(zapSource, selectedSection)
    // Home's preview stops before the player takes over.
    homeVm.stopPreview()
    // Subtitles attach to the main player but are not cleared, unlike in openFullscreen.
    subtitleController.attach(player)
    if (playerMode.playerMode != PlayerMode.MINI) {
        // A docked mini player stays docked.
        setPlayerMode(playerMode, PlayerMode.FULLSCREEN)
    }
}

/**
 * Plays a live channel looked up by its id.
 */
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
        // An unknown id ends the coroutine quietly: the mode stays as it was and no message is
        // shown.
        val channel = liveVm.channelById(id) ?: return@launch
        liveVm.watchFromGuide(channel)
        // Runs after watchFromGuide, so the mode changes only once the stream has been started.
        enterPlayer(selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode)
    }
}

/**
 * Plays a movie from a resume position.
 */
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
    // The lookup suspends, so the player takes over only after the movie is found.
    scope.launch {
        val movie = movieVm.movieById(id) ?: return@launch
        // Live playback stops before the movie starts on the main player.
        liveVm.stop()
        // pos is the resume position passed to the movie view model.
        movieVm.playMovie(movie, pos)
        enterPlayer(selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode)
    }
}

/**
 * Plays a series episode from a resume position.
 */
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
    // No lookup happens here; the episode ids go straight to the series view model.
    scope.launch {
        // Live playback stops first, as in the movie path.
        liveVm.stop()
        seriesVm.playEpisode(seriesId, epId, pos)
        enterPlayer(selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode)
    }
}

/**
 * Opens a series page by its id instead of playing it.
 */
private fun onSeriesByIdSelected(
    seriesVm: SeriesViewModel,
    onSelectSection: (MainSection) -> Unit,
    restoreFocus: MutableState<Boolean>,
    id: Long
) {
    // The series opens before the section changes, so Series shows it as it composes.
    seriesVm.openSeriesById(id)
    // Focus is restored inside Series.
    setRestoreFocus(restoreFocus, true)
    onSelectSection(MainSection.SERIES)
}

/**
 * Selects More with focus restored. Back from Settings uses it.
 */
private fun onMoreSelected(onSelectSection: (MainSection) -> Unit, restoreFocus: MutableState<Boolean>) {
    setRestoreFocus(restoreFocus, true)
    onSelectSection(MainSection.MORE)
}

/**
 * Opens Sports in the given panel mode.
 */
private fun onSportsModeSelected(
    onSelectSection: (MainSection) -> Unit,
    panelMode: MutableState<String?>,
    mode: String
) {
    // The panel mode is set before the section changes.
    setPanelMode(panelMode, mode)
    onSelectSection(MainSection.SPORTS)
}

/**
 * Runs the same lookup, live stop, play and player hand-off as onMovieResumeSelected.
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
    // Like the movie path above, an unknown id leaves everything as it was.
    scope.launch {
        val movie = movieVm.movieById(id) ?: return@launch
        liveVm.stop()
        movieVm.playMovie(movie, pos)
        enterPlayer(selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode)
    }
}

/**
 * Runs the same sequence as onEpisodeResumeSelected.
 */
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
    // Live playback stops before the episode starts.
    scope.launch {
        liveVm.stop()
        seriesVm.playEpisode(seriesId, epId, pos)
        enterPlayer(selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode)
    }
}

/**
 * Plays a channel with a given zap list.
 */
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
        // The zap list is searched first, then the database by id. When neither finds the channel,
        // nothing happens.
        val channel = zap.firstOrNull { it.id == id } ?: liveVm.channelById(id) ?: return@launch
        // The zap list goes to watch, which sets what up and down zap through.
        liveVm.watch(channel, zap)
        enterPlayer(selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode)
    }
}

/**
 * Resolves a trending row item and then plays or opens it.
 */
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
    // resolveTrending suspends, so the outcome is decided in the coroutine.
    scope.launch {
        when (val target = homeVm.resolveTrending(selected)) {
            is MovieEntity -> {
                // A resolved movie stops live playback and plays from 0.
                liveVm.stop()
                movieVm.playMovie(target, 0L)
                enterPlayer(selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode)
            }
            is SeriesEntity -> {
                // A resolved series opens its page instead of playing.
                seriesVm.openSeries(target)
                setRestoreFocus(restoreFocus, true)
                // Series is selected with focus restored.
                onSelectSection(MainSection.SERIES)
            }
            else -> onUnavailable()
        }
    }
}

/**
 * Opens the Movies section and shows the given movie.
 */
private fun onMovieRevealed(
    movieVm: MovieViewModel,
    onSelectSection: (MainSection) -> Unit,
    restoreFocus: MutableState<Boolean>,
    movie: MovieEntity
) {
    // Set to false here, while onSeriesOpened sets it to true.
    setRestoreFocus(restoreFocus, false)
    // The movie is revealed before the section changes.
    movieVm.revealMovie(movie)
    onSelectSection(MainSection.MOVIES)
}

/**
 * Opens the Series section on the given series.
 */
private fun onSeriesOpened(
    seriesVm: SeriesViewModel,
    onSelectSection: (MainSection) -> Unit,
    restoreFocus: MutableState<Boolean>,
    series: SeriesEntity
) {
    // The series opens first, so the Series screen composes with it already selected.
    seriesVm.openSeries(series)
    setRestoreFocus(restoreFocus, true)
    onSelectSection(MainSection.SERIES)
}

/**
 * Starts a search for the query and marks it as coming from Home.
 */
private fun onSearchQuerySubmitted(
    searchVm: SearchViewModel,
    onSelectSection: (MainSection) -> Unit,
    trendingSearchActive: MutableState<Boolean>,
    restoreTrendingSearchFocus: MutableState<Boolean>,
    query: String
) {
    // The query is set before the section changes, so Search shows results at once.
    searchVm.setQuery(query)
    // Marks the search as coming from Home. onBackPressed then returns to Home instead of the
    // rail.
    trendingSearchActive.trendingSearchActive = true
    // Stays false until the user goes back, when onTrendingHomeSelected raises it.
    restoreTrendingSearchFocus.restoreTrendingSearchFocus = false
    onSelectSection(MainSection.SEARCH)
}

/**
 * Opens a series that a search result pointed at.
 */
private fun onSeriesOpenedFromSearch(
    seriesVm: SeriesViewModel,
    onSelectSection: (MainSection) -> Unit,
    searchReturn: MutableState<MainSection?>,
    series: SeriesEntity
) {
    // The series opens before the section changes.
    seriesVm.openSeries(series)
    // Back from Series then returns to Search.
    setSearchReturn(searchReturn, MainSection.SERIES)
    onSelectSection(MainSection.SERIES)
}

/**
 * Shows a channel in the Live TV list after a search result pointed at it.
 */
private fun onLiveChannelRevealed(
    liveVm: LiveViewModel,
    onSelectSection: (MainSection) -> Unit,
    restoreFocus: MutableState<Boolean>,
    liveView: State<SettingsRepository.LiveView>,
    searchReturn: MutableState<MainSection?>,
    ch: ChannelEntity
) {
    // Cleared so Live TV does not restore its previous focus over the revealed channel.
    setRestoreFocus(restoreFocus, false)
    // The guide can't reveal a single channel, so fall back to the list view.
    if (liveView.value == SettingsRepository.LiveView.GUIDE) {
        // Switching the view is a setting change on the view model, so it outlasts this reveal.
        liveVm.setLiveView(SettingsRepository.LiveView.LIST)
    }
    // The channel is revealed before Live TV composes.
    liveVm.revealChannel(ch)
    // Back from Live TV then returns to Search.
    setSearchReturn(searchReturn, MainSection.LIVE_TV)
    onSelectSection(MainSection.LIVE_TV)
}

/**
 * Shows a movie that a search result pointed at.
 */
private fun onSearchMovieSelected(
    movieVm: MovieViewModel,
    onSelectSection: (MainSection) -> Unit,
    restoreFocus: MutableState<Boolean>,
    searchReturn: MutableState<MainSection?>,
    movie: MovieEntity,
) {
    // Cleared so Movies does not restore its previous focus over the revealed movie.
    restoreFocus.value = false
    movieVm.revealMovie(movie)
    // Back from Movies then returns to Search.
    searchReturn.value = MainSection.MOVIES
    onSelectSection(MainSection.MOVIES)
}

/**
 * Goes back from a trending search to Home, onto the trending row.
 */
private fun onTrendingHomeSelected(
    onSelectSection: (MainSection) -> Unit,
    trendingSearchActive: MutableState<Boolean>,
    restoreTrendingSearchFocus: MutableState<Boolean>,
    restoreFocus: MutableState<Boolean>,
) {
    // The search stops counting as trending before Home opens.
    trendingSearchActive.value = false
    // Asks Home to put focus on its trending row.
    restoreTrendingSearchFocus.value = true
    // The general restore is turned off, so only the trending-row restore applies.
    restoreFocus.value = false
    onSelectSection(MainSection.HOME)
}

/**
 * Opens Settings on adding a guide source.
 */
private fun onEpgSettingsSelected(
    onSelectSection: (MainSection) -> Unit,
    openEpgAdd: MutableState<Boolean>,
) {
    openEpgAdd.value = true // Jump into adding a program guide source
    // Settings is selected after openEpgAdd is set, so it composes with the request already in
    // place.
    onSelectSection(MainSection.SETTINGS)
}

/**
 * Does the same as onEpgSettingsSelected.
 */
private fun onEpgSettingsOpened(
    onSelectSection: (MainSection) -> Unit,
    openEpgAdd: MutableState<Boolean>,
) {
    // Set before Settings opens, so Settings sees the request as it composes.
    openEpgAdd.value = true
    onSelectSection(MainSection.SETTINGS)
}

/**
 * Loads a subtitle file picked from storage.
 */
private fun onLocalSubtitleFilePicked(
    scope: CoroutineScope,
    showLocalSubPicker: MutableState<Boolean>,
    subtitleController: SubtitleController,
    localSubToast: InAppToastState,
    subtitleLoadFailed: String,
    file: File,
) {
    // The browser closes at once. A failure is reported afterwards through the toast with
    // subtitleLoadFailed.
    showLocalSubPicker.value = false
    scope.launch {
        // The load runs on the shell's scope, so it is cancelled when the shell leaves
        // composition.
        localSubtitleLoad(subtitleController, file, localSubToast, subtitleLoadFailed)
    }
}

/**
 * Reads the summary of a match that has finished, or null.
 */
private fun readFinishedMatch(finishedMatch: MutableState<EpgMatchSummary?>): EpgMatchSummary? {
    return finishedMatch.value
}

/**
 * Stores or clears the finished-match summary.
 */
internal fun writeFinishedMatch(
    finishedMatch: MutableState<EpgMatchSummary?>,
    summary: EpgMatchSummary?,
) {
    finishedMatch.value = summary
}

/**
 * Moves focus into the shell's content.
 */
private fun requestShellContentFocus(thisBox: BoxScope, shellContentFocus: FocusRequester) {
    // Focus does not move when the requester is not attached yet.
    runCatching { shellContentFocus.requestFocus() }
}

/**
 * Shows the playlist menu next to the playlist pill.
 */
@Composable
private fun stagePlaylistPill(
    playlists: List<SourceEntity>,
    activePlaylistId: Long,
    playlistLabel: String,
    onSelectPlaylist: (Long) -> Unit,
    playlistPillBounds: MutableState<Rect?>,
    showPlaylistPicker: MutableState<Boolean>,
) {
    // The bounds are null until the pill has reported its position.
    val pillBounds = playlistPillBounds.value
    // The trailing lambda sets showPlaylistPicker to false.
    StagePlaylistMenu(
        playlists = playlists,
        activeId = activePlaylistId,
        pillLabel = playlistLabel,
        pillBounds = pillBounds,
        onSelect = onSelectPlaylist,
    ) { showPlaylistPicker.value = false }
}

/**
 * Shows the live score line of the match being played.
 */
@Composable
private fun sportsScoreLine(
    sportsPlayback: SportsPlayback,
    s: SportsSession,
    sportsConfig: State<SportsConfig>,
) {
    // spoilerFree comes from the profile's active sports config, read each time this composes.
    MatchScoreLine(
        playback = sportsPlayback,
        match = s.match,
        spoilerFree = currentSportsConfig(sportsConfig).spoilerFree,
    )
}

/**
 * Reads the active sports config.
 */
private fun currentSportsConfig(sportsConfig: State<SportsConfig>): SportsConfig {
    return sportsConfig.value
}

/**
 * The goal alert currently shown, or null when none.
 */
internal fun readGoalToast(goalToast: MutableState<MatchAlert?>): MatchAlert? {
    return goalToast.value
}

/**
 * Null removes the toast. The goalOk key handler and the goal-match switch both clear it.
 */
internal fun writeGoalToast(
    goalToast: MutableState<MatchAlert?>,
    alert: MatchAlert?,
) {
    goalToast.value = alert
}

/**
 * Reads the frame rate of the current video.
 */
private fun currentFps(activeFps: State<Float>): Float {
    return activeFps.value
}

/**
 * True when the item has sound and no picture.
 */
private fun isAudioOnlyMedia(audioOnlyMedia: State<Boolean>): Boolean {
    return audioOnlyMedia.value
}

/**
 * The prompt's onEnable callback. It turns on auto frame rate from a coroutine, because the
 * settings write suspends.
 */
private fun onPlayerSettingSaved(
    scope: CoroutineScope,
    settingsRepo: SettingsRepository,
) {
    scope.launch { enableAutoFrameRate(settingsRepo) }
}

/**
 * The prompt's onDismiss callback. It only records that the offer was answered, so the setting
 * stays off.
 */
private fun onPlayerSettingCleared(
    scope: CoroutineScope,
    settingsRepo: SettingsRepository,
) {
    scope.launch { markAutoFrameRatePrompted(settingsRepo) }
}

/**
 * Switches to the match that the goal alert names.
 */
private fun onGoalAlertClick(switchToMatch: (Match) -> Unit, a: MatchAlert) {
    switchToMatch(a.match)
}

/**
 * The switch behind a goal toast or a match intent.
 */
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
    // The toast is cleared before the switch starts, so it does not stay over the match.
    writeGoalToast(goalToast, null)
    // The switch runs on the shell's scope.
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

/**
 * Opens what a home-screen row or a match alert's intent names: its channel plays, its movie or series opens, its
 * match plays (Sports opens while the match is not on the board yet).
 */
private suspend fun onShellIntent(
    intent: Intent,
    playLive: (Long) -> Unit,
    movieVm: MovieViewModel,
    seriesVm: SeriesViewModel,
    onSelectSection: (MainSection) -> Unit,
    restoreFocus: MutableState<Boolean>,
    sports: SportsRepository,
    switchToMatch: (Match) -> Unit,
) {
    // A match key takes priority, and the function returns once it is handled, so launcher extras
    // on the same intent are ignored. A key the sports board does not know opens the Sports
    // section instead.
    intent.getStringExtra(MatchNotifications.EXTRA_MATCH_KEY)?.let { key ->
        sports.board.value.match(key)?.let(switchToMatch) ?: onSelectSection(MainSection.SPORTS)
        return
    }
    // -1 when the extra is missing.
    val id = intent.getLongExtra(LauncherIntegrationRepository.EXTRA_ITEM_ID, -1L)
    // A missing kind gives null and does nothing. valueOf throws IllegalArgumentException for a
    // name that is not a LauncherContinuationKind.
    when (intent.getStringExtra(LauncherIntegrationRepository.EXTRA_ITEM_KIND)?.let(LauncherContinuationKind::valueOf)) {
        // Live goes through playLive, so the channel is looked up and played.
        LauncherContinuationKind.LIVE -> playLive(id)
        // A movie is only revealed in Movies, not played, and an unknown id does nothing.
        LauncherContinuationKind.MOVIE -> movieVm.movieById(id)?.let { onMovieRevealed(movieVm, onSelectSection, restoreFocus, it) }
        // An episode opens its series page, using the id as a series id.
        LauncherContinuationKind.EPISODE -> onSeriesByIdSelected(seriesVm, onSelectSection, restoreFocus, id)
        null -> Unit
    }
}

/**
 * The Live TV view currently set, or null.
 */
private fun currentShellLiveView(shellLiveView: State<SettingsRepository.LiveView?>): SettingsRepository.LiveView? {
    return shellLiveView.value
}

/**
 * Handles a reminder that has come due.
 */
private fun onDueReminderShown(
    scope: CoroutineScope,
    reminderManager: ReminderManager,
    dueReminder: ReminderEntity,
    watchReminder: (ReminderEntity) -> Unit,
    reminderText: String?,
    localSubToast: InAppToastState,
    reminderMode: State<SettingsRepository.ReminderMode>,
) {
    // What happens is up to the reminder mode. OwnTVShell's ASK dialog is drawn separately from
    // this.
    scope.launch { reminderDue(dueReminder, watchReminder, reminderText, localSubToast, reminderManager, reminderMode) }
}

/**
 * Plays what a reminder points at.
 */
private fun onReminderWatched(
    scope: CoroutineScope,
    reminderManager: ReminderManager,
    liveVm: LiveViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    r: ReminderEntity,
) {
    // Runs on the shell's scope and goes through the same player hand-off arguments as the other
    // play paths.
    scope.launch {
        watchReminder(
            r,
            reminderManager,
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

/**
 * Opens Sports on its streams.
 */
private fun onSportsSelected(
    onSelectSection: (MainSection) -> Unit,
    panelMode: MutableState<String?>,
) {
    // "streams" is used here, while the rail sets "sports".
    panelMode.value = "streams"
    onSelectSection(MainSection.SPORTS)
}

/**
 * What a rail item does when clicked.
 */
private fun onNavSectionSelected(
    selectFromNav: (MainSection) -> Unit,
    panelMode: MutableState<String?>,
    section: MainSection,
) {
    // Sports opened from the rail always starts in the "sports" mode. Other sections leave
    // panelMode as it was.
    if (section == MainSection.SPORTS) panelMode.value = "sports"
    selectFromNav(section)
}

/**
 * The id-based overload that playLive uses everywhere: home rows, intents, search, More and
 * reminders.
 */
private fun onGuideChannelSelected(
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
) {
    // Runs on the shell's scope with the same player hand-off arguments.
    scope.launch {
        ensureLivePlaying(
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

/**
 * Applies the rail's style and size on the shell's scope.
 */
private fun observeNavLayout(
    scope: CoroutineScope,
    settingsRepo: SettingsRepository,
    navStyle: State<SettingsRepository.NavStyle>,
    navSize: State<SettingsRepository.NavSize>,
) {
    scope.launch {
        applyNavLayout(settingsRepo, navStyle, navSize)
    }
}

/**
 * A tile on the wall is waiting for a channel.
 */
private fun onMultiviewTilePicked(
    liveVm: LiveViewModel,
    multiviewPickFor: MutableState<Int?>,
    tile: Int,
) {
    // Setting the index hides the wall, because OwnTVShell draws it only while no pick is pending.
    multiviewPickFor.value = tile
    // Opens the live categories so a channel can be picked for that tile.
    showLiveCategories(liveVm)
}

/**
 * Opens a wall starting from the channel being previewed.
 */
private fun openMultiviewForPreview(
    openMultiview: (ChannelEntity?, List<ChannelEntity?>) -> MultiviewState,
    previewChannel: State<ChannelEntity?>,
    multiview: MutableState<MultiviewState?>,
) {
    // No extras are given: the previewed channel fills tile 0, and with no preview every tile
    // starts empty.
    multiview.value = openMultiview(previewChannel.value, emptyList())
}

/**
 * A tile was chosen to play full screen.
 */
private fun onMultiviewChannelPicked(
    grid: MultiviewState,
    liveVm: LiveViewModel,
    multiview: MutableState<MultiviewState?>,
    multiviewPickFor: MutableState<Int?>,
    playerMode: MutableState<PlayerMode>,
    channel: ChannelEntity,
) {
    // All tiles are released before the chosen channel plays on the main path.
    grid.releaseAll()
    multiview.value = null
    multiviewPickFor.value = null
    liveVm.ensurePlaying(channel)
    // Forces FULLSCREEN, even from MINI.
    playerMode.value = PlayerMode.FULLSCREEN
}

/**
 * Back from the wall.
 */
private fun onMultiviewExit(
    grid: MultiviewState,
    exitPlayer: () -> Unit,
    multiview: MutableState<MultiviewState?>,
    multiviewPickFor: MutableState<Int?>,
) {
    // The tiles are released first. exitPlayer then resets the player layer and focuses the rail,
    // and OwnTVShell afterwards moves focus to the Multiview entry.
    grid.releaseAll()
    multiview.value = null
    multiviewPickFor.value = null
    exitPlayer()
}

/**
 * Reads the now-and-next guide data, or null.
 */
private fun currentEpg(epg: State<EpgNowNext?>): EpgNowNext? {
    return epg.value
}

private fun currentArchiveEpg(archiveEpg: State<EpgNowNext?>): EpgNowNext? {
    return archiveEpg.value
}

/**
 * Cycles the mini player's size and saves it from a coroutine.
 */
private fun onMiniSizeChanged(
    scope: CoroutineScope,
    settingsRepo: SettingsRepository,
    miniSizePct: State<Int>,
) {
    scope.launch {
        saveMiniPlayerSize(
            settingsRepo, 
            miniSizePct, 
        )
    }
}

/** Where the docked mini player sits for its saved [position]. */
private fun miniAlignment(position: MiniPlayerPosition): Alignment = when (position) {
    // Each stored position maps one to one onto a corner or edge-centre alignment in the shell's
    // Box.
    MiniPlayerPosition.TOP_START -> Alignment.TopStart
    MiniPlayerPosition.TOP_CENTER -> Alignment.TopCenter
    MiniPlayerPosition.TOP_END -> Alignment.TopEnd
    MiniPlayerPosition.BOTTOM_START -> Alignment.BottomStart
    MiniPlayerPosition.BOTTOM_CENTER -> Alignment.BottomCenter
    MiniPlayerPosition.BOTTOM_END -> Alignment.BottomEnd
}

/**
 * Cycles the mini player's corner and saves it from a coroutine.
 */
private fun onMiniPositionChanged(
    scope: CoroutineScope,
    settingsRepo: SettingsRepository,
    miniPos: MiniPlayerPosition,
) {
    scope.launch { saveMiniPlayerPosition(settingsRepo, miniPos) }
}

/**
 * Dismisses the unfinished-restore notice.
 */
private fun onRestoreNoticeDismissed(
    scope: CoroutineScope,
    restoreNoticeDismissed: MutableState<Boolean>,
    restoreSettings: SettingsRepository,
) {
    // Dismissed locally first, so the dialog disappears at once while the stored marker is cleared
    // in the background.
    writeRestoreNoticeDismissed(restoreNoticeDismissed, true)
    scope.launch { dismissRestoreNotice(restoreSettings) }
}

/**
 * The unfinished restore read at startup, or null.
 */
private fun currentIncompleteRestore(incompleteRestore: State<String?>): String? {
    return incompleteRestore.value
}

/**
 * Where timeshift can resume from, or null. Non-null makes the HUD offer resuming.
 */
private fun currentTimeshiftResumeAt(timeshiftResumeAt: State<Long?>): Long? {
    return timeshiftResumeAt.value
}

/**
 * Reads whether other channels are shown.
 */
private fun readShowOtherChannels(showOtherChannels: MutableState<Boolean>): Boolean {
    return showOtherChannels.value
}

private fun writeShowOtherChannels(
    showOtherChannels: MutableState<Boolean>,
    value: Boolean,
) {
    showOtherChannels.value = value
}

/**
 * Reads the id being watched, or null.
 */
private fun currentWatching(watching: State<Long?>): Long? {
    return watching.value
}

private fun currentGuide(guide: State<EpgNowNext?>): EpgNowNext? {
    return guide.value
}

/**
 * Only this in-memory flag hides the dialog for the session. The stored value is what
 * onRestoreNoticeDismissed clears.
 */
private fun readRestoreNoticeDismissed(restoreNoticeDismissed: MutableState<Boolean>): Boolean {
    return restoreNoticeDismissed.value
}

private fun writeRestoreNoticeDismissed(
    restoreNoticeDismissed: MutableState<Boolean>,
    value: Boolean,
) {
    restoreNoticeDismissed.value = value
}

/**
 * Reminders that are due now. OwnTVShell acts only on the first one.
 */
private fun currentDueReminders(dueReminders: State<List<ReminderEntity>>): List<ReminderEntity> {
    return dueReminders.value
}

/**
 * The reminder mode, or null.
 */
internal fun currentReminderMode(reminderMode: State<SettingsRepository.ReminderMode?>): SettingsRepository.ReminderMode? {
    return reminderMode.value
}

/**
 * Reads whether the guide is on screen.
 */
internal fun isGuideOnScreen(currentGuideOnScreen: State<Boolean>): Boolean {
    return currentGuideOnScreen.value
}

/**
 * The sports session of the match playing, or null.
 */
private fun currentSportsSession(sportsSession: State<SportsSession?>): SportsSession? {
    return sportsSession.value
}

/**
 * Drawn above the rail and the content only while the connectivity observer reports offline. It
 * pushes both down instead of covering them.
 */
@Composable
private fun OfflineBanner() {
    // Full-width glass strip telling the user that the app is offline.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .stageGlass(0.dp, true)
                .padding(horizontal = 24.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text comes from resources, so it follows the app's language.
        Text(
            text = stringResource(R.string.content_offline_banner),
            color = StageColors.Text,
            style = stageText(25, 600),
        )
    }
}

/** The corner status: the clock with the weather, then one line per running sync, download and recording. */
@Composable
private fun StatusLine(weather: WeatherInfo?, fahrenheit: Boolean, colors: ClockColors, lines: List<SyncLine>, modifier: Modifier) {
    // Aligned to the end so lines of different lengths line up under the clock.
    Column(modifier, horizontalAlignment = Alignment.End) {
        // The clock comes first, with the weather and the Fahrenheit setting.
        StageClock(weather, fahrenheit, colors)
        // One line per item, in the order statusLines builds them. A download's share divides its
        // downloaded bytes by its total, and a total of 0 counts as 1. Example: 50 MB of 200 MB
        // gives 0.25, shown as 25% in the default locale.
        lines.forEach { line ->
            val text = when (line) {
                is SyncLine.Catalog -> stringResource(R.string.shell_status_syncing, line.sync.sourceName)
                is SyncLine.Epg -> stringResource(R.string.settings_syncing_guide)
                is SyncLine.Trending, is SyncLine.TrendingDetail -> stringResource(R.string.settings_trending_status_building)
                // Sports is a single object and not a class, so it is matched without is.
                SyncLine.Sports -> stringResource(R.string.shell_status_sports)
                is SyncLine.Download -> stringResource(R.string.shell_status_downloading, line.download.title,
                    NumberFormat.getPercentInstance().format(line.download.downloadedBytes.toDouble() / line.download.totalBytes.coerceAtLeast(1)))
                is SyncLine.Recording -> stringResource(R.string.shell_status_recording, line.recording.title)
            }
            // maxLines = 1 keeps a long title to one line in the corner.
            Text(text, color = StageColors.Muted, style = stageText(15, 600), maxLines = 1)
        }
    }
}

/** The running syncs, downloads and recordings, one [SyncLine] each, as their trackers report them. */
private fun statusLines(
    sync: SyncActivityTracker, epg: EpgActivityTracker, trending: TrendingActivityTracker,
    downloads: DownloadActivityTracker, recordings: RecordingManager,
): Flow<List<SyncLine>> = combine(sync.active, epg.active, trending.build, downloads.active, recordings.progress) { sync, epg, trending, downloads, recordings ->
    sync.values.map(SyncLine::Catalog) + epg.values.map(SyncLine::Epg) + listOfNotNull(trending?.let(SyncLine::Trending)) +
        downloads.map(SyncLine::Download) + recordings.map(SyncLine::Recording)
}

/**
 * One quiet detail line under a section's rail label, taken from [RailDetails]. Null means the
 * section has no second line.
 */
@Composable
private fun railDetail(section: MainSection, d: RailDetails): String? = when (section) {
    // Live TV shows the last channel, and nothing before one has been watched.
    MainSection.LIVE_TV -> d.lastChannel?.let { stringResource(R.string.shell_rail_detail_last, it) }
    // Movies shows the movie to resume, if there is one.
    MainSection.MOVIES -> d.resumeMovie?.let { stringResource(R.string.shell_rail_detail_resume, it) }
    // The episode line reads "resume" or "next" from it.resume and wraps series, season and
    // episode into one string.
    MainSection.SERIES -> d.episode?.let {
        stringResource(
            if (it.resume) R.string.shell_rail_detail_resume else R.string.shell_rail_detail_next,
            stringResource(
                R.string.shell_rail_detail_episode,
                it.series,
                stringResource(R.string.content_season_episode, it.season, it.episode),
            ),
        )
    }
    // No line while nothing is downloading.
    MainSection.DOWNLOADS -> if (d.downloading == 0) null else {
        // Count of active downloads plus their progress, formatted as a percentage in the
        // current locale; no line while the progress is unknown.
        val total = d.downloadProgress ?: return null
        // The percentage uses the configuration's first locale. Example: 2 downloads at 0.4
        // progress give the plural form for 2 with 40% in an English locale.
        val percent = NumberFormat.getPercentInstance(LocalConfiguration.current.locales[0])
        pluralStringResource(
            R.plurals.shell_rail_detail_downloads,
            d.downloading,
            d.downloading,
            percent.format(total),
        )
    }
    // More always has its line, with no data needed.
    MainSection.MORE -> stringResource(R.string.shell_rail_detail_more)
    else -> null
}

/**
 * The app's shell: the rail of [MainSection]s beside the open section's screen, the offline banner
 * over them, and the player layer on top (full screen, or docked in the mini window). Back goes
 * through [onBackPressed] one layer a press; [onExit] runs once the exit dialog is confirmed.
 */
@Composable
fun OwnTVShell(
    selectedSection: MainSection,
    onSelectSection: (MainSection) -> Unit,
    onExit: () -> Unit,
    onSwitchProfile: () -> Unit,
    onSetAvatar: (Int) -> Unit,
    onClearCustomAvatar: () -> Unit,
    onSetActivePlaylist: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // View models come from Koin. Each is tied to the surrounding ViewModelStoreOwner, so they
    // outlive recomposition.
    val liveVm: LiveViewModel = koinViewModel()
    val homeVm: HomeViewModel = koinViewModel()
    val movieVm: MovieViewModel = koinViewModel()
    val seriesVm: SeriesViewModel = koinViewModel()
    val searchVm: SearchViewModel = koinViewModel()
    val epgVm: EpgViewModel = koinViewModel()
    val railVm: RailCountsViewModel = koinViewModel()
    // Player, subtitle controller, connectivity and settings are injected services shared with the
    // rest of the app.
    val player: OwnTVPlayer = koinInject()
    val subtitleController: SubtitleController = koinInject()
    val connectivity: ConnectivityObserver = koinInject()
    val settingsRepo: SettingsRepository = koinInject()
    // Reads restoreInProgress once, as its first value. The state is null until that value arrives
    // and keeps it for the shell's life.
    val incompleteRestore = produceState<String?>(null) { value = settingsRepo.restoreInProgress.first() }
    // Session-only flag for the restore notice.
    val restoreNoticeDismissed = remember { mutableStateOf(false) }
    // Handlers launch on this scope, so their coroutines are cancelled when the shell leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Keyed on player, so a new engine wraps each new player instance.
    val mpvEngine = remember(player) { MpvPlaybackEngine(player) }

    // No player layer at first.
    val playerMode = remember { mutableStateOf(PlayerMode.NONE) }
    // True at the start. Home checks the focused layer as well before it restores focus.
    val restoreFocus = remember { mutableStateOf(true) }
    // LIVE_TV until some playback sets it.
    val zapSource = remember { mutableStateOf(MainSection.LIVE_TV) }
    val showExit = remember { mutableStateOf(false) }
    val showAvatarPicker = remember { mutableStateOf(false) }
    val showPlaylistPicker = remember { mutableStateOf(false) }
    val showChannelList = remember { mutableStateOf(false) }
    val showHistoryList = remember { mutableStateOf(false) }
    // Null until a search result opens a section.
    val searchReturn = remember { mutableStateOf<MainSection?>(null) }
    // Set when Home opens a movie or series, so Back returns to Home.
    val homeReturn = remember { mutableStateOf<MainSection?>(null) }
    // Null until Sports is opened.
    val panelMode = remember { mutableStateOf<String?>(null) }
    // Starts at SIDEBAR. The rail and content columns update it through onFocusChanged.
    val focusedLayer = remember { mutableStateOf(ShellLayer.SIDEBAR) }
    // The default start, used until a settings entry chooses a group.
    val settingsStart = remember { mutableStateOf(SettingsStart()) }
    val trendingSearchActive = remember { mutableStateOf(false) }
    val restoreTrendingSearchFocus = remember { mutableStateOf(false) }
    // Attached only to the selected section's rail item. focusRail therefore lands on the current
    // section.
    val railFocus = remember { FocusRequester() }
    // Attached to the content Box, which focusScreen and the multiview pick use.
    val screenFocus = remember { FocusRequester() }
    // Attached to the mini player's controls by MiniPlayer.
    val miniEntryFocus = remember { FocusRequester() }
    // Drives the offline banner.
    val online by connectivity.isOnline.collectAsStateWithLifecycle()
    val railCounts = railVm.counts.collectAsStateWithLifecycle()
    val railDetails = railVm.details.collectAsStateWithLifecycle()
    val liveOnExo = liveVm.liveOnExo.collectAsStateWithLifecycle()
    // 25 percent until the setting loads.
    val miniSizePct = settingsRepo.miniPlayerSizePct.collectAsStateWithLifecycle(25)
    // Parsed on every composition. The stored name is null before settings load, and fromName
    // decides the position for that case.
    val miniPos = settingsRepo.miniPlayerPosition.collectAsStateWithLifecycle(null).let { p -> MiniPlayerPosition.fromName(p.value) }
    val shellVm: ShellViewModel = koinViewModel()
    val profileName by shellVm.profileName.collectAsStateWithLifecycle()
    val avatarId by shellVm.avatarId.collectAsStateWithLifecycle()
    val avatarPath by shellVm.avatarPath.collectAsStateWithLifecycle()
    val playlists by shellVm.playlists.collectAsStateWithLifecycle()
    // -1 until loaded. It then matches no playlist, so the labels are empty.
    val activePlaylistId by settingsRepo.defaultSourceId.collectAsStateWithLifecycle(-1L)
    // Shared by Home, Series, Movies, reminders and subtitle loading.
    val toast = remember { InAppToastState() }
    val profilesVm: ProfilesViewModel = koinViewModel()
    val reminderManager: ReminderManager = koinInject()
    val sleepTimer: SleepTimer = koinInject()
    val sportsPlayback: SportsPlayback = koinInject()
    val playbackSession: PlaybackSession = koinInject()
    // The match being played from Sports, or null.
    val sportsSession = sportsPlayback.session.collectAsStateWithLifecycle()
    // Defaults to an empty SportsConfig until settings load.
    val sportsConfig = settingsRepo.activeSportsConfig.collectAsStateWithLifecycle(SportsConfig())
    // Settings › Auto frame rate and its options, for the player's surface; whether its offer was answered.
    val autoFrameRate = settingsRepo.autoFrameRate.collectAsStateWithLifecycle(false)
    val afrMatchResolution = settingsRepo.afrMatchResolution.collectAsStateWithLifecycle(false)
    val afrPauseSecs = settingsRepo.afrPauseSecs.collectAsStateWithLifecycle(0)
    // Defaults to true, so the offer stays hidden until the stored answer arrives.
    val afrPrompted = settingsRepo.autoFrameRatePrompted.collectAsStateWithLifecycle(true)
    val audioEntryFocus = remember { FocusRequester() }
    val showAvatarChooser = remember { mutableStateOf(false) }
    // Null until the pill reports its bounds.
    val playlistPillBounds = remember { mutableStateOf<Rect?>(null) }
    // Null means no wall.
    val multiview = remember { mutableStateOf<MultiviewState?>(null) }
    val multiviewEntry = remember { FocusRequester() }
    // Null means no tile is waiting for a channel.
    val multiviewPickFor = remember { mutableStateOf<Int?>(null) }
    // True and 4 are the defaults until settings load.
    val multiviewOn = settingsRepo.multiviewEnabled.collectAsStateWithLifecycle(true)
    val multiviewTiles = settingsRepo.multiviewTiles.collectAsStateWithLifecycle(4)
    val enginePool: LiveEnginePool = koinInject()
    val streamRegistry: OpenStreamRegistry = koinInject()
    // The same flow that liveChannel reads below.
    val previewChannel = liveVm.selected.collectAsStateWithLifecycle()
    // Null extras are dropped before the wall is built.
    val openMultiview: (ChannelEntity?, List<ChannelEntity?>) -> MultiviewState = { first, extra ->
        buildMultiview(liveVm, player, enginePool, streamRegistry, multiviewTiles, first, extra.filterNotNull())
    }
    // The goal alert shown over the shell, or null.
    val goalToast = remember { mutableStateOf<MatchAlert?>(null) }
    // Holders for the shortcut key's hold timing; ShortcutKeyHandler owns their use.
    val shortcutKeyCode = remember { mutableStateOf(0) }
    val shortcutHoldJob = remember { mutableStateOf<Job?>(null) }
    val shortcutLongFired = remember { mutableStateOf(false) }
    // Full screen, the player's HUD takes the bound keys (handleRemoteShortcut) and hands on what it does not handle.
    val remoteShortcutsEnabled = remember { derivedStateOf { playerMode.value != PlayerMode.FULLSCREEN } }
    val remoteShortcutBindings = settingsRepo.remoteShortcutBindings.collectAsStateWithLifecycle(emptyList())
    // Starts true, which allows zapping in the HUD and the audio bar.
    val liveCanZap = remember { mutableStateOf(true) }
    // Derived as true for an offset above zero seconds. Example: 30 seconds behind makes it true,
    // which enables RETURN_TO_LIVE. remember(o) keys the derivation on the State object.
    val timeshifted = liveVm.liveOffsetSec.collectAsStateWithLifecycle().let { o -> remember(o) { derivedStateOf { o.value > 0 } } }
    val liveFavorites by liveVm.favoriteIds.collectAsStateWithLifecycle()
    val liveChannel by liveVm.selected.collectAsStateWithLifecycle()
    // Home's continue target; the continue shortcut plays it.
    val continueTarget = homeVm.continueTarget.collectAsStateWithLifecycle()
    // Empty until the reminder manager emits.
    val dueReminders = reminderManager.due.collectAsStateWithLifecycle(emptyList())
    // ASK until settings load.
    val reminderMode = settingsRepo.reminderMode.collectAsStateWithLifecycle(SettingsRepository.ReminderMode.ASK)
    val weather by shellVm.weather.collectAsStateWithLifecycle()
    val fahrenheit by settingsRepo.weatherFahrenheit.collectAsStateWithLifecycle(false)
    val clockColors = settingsRepo.clockColors.collectAsStateWithLifecycle(ClockColors())
    val syncTracker: SyncActivityTracker = koinInject()
    val epgTracker: EpgActivityTracker = koinInject()
    val trendingTracker: TrendingActivityTracker = koinInject()
    val downloadTracker: DownloadActivityTracker = koinInject()
    val recordings: RecordingManager = koinInject()
    val epgDao: EpgDao = koinInject()
    val liveEpg by liveVm.epg.collectAsStateWithLifecycle()
    val liveOffset by liveVm.liveOffsetSec.collectAsStateWithLifecycle()
    val canRewindLive = liveVm.canRewind.collectAsStateWithLifecycle()
    val directTuneEnabled = settingsRepo.directTune.collectAsStateWithLifecycle(false)
    val previousLiveChannel = liveVm.previousLiveChannel.collectAsStateWithLifecycle()
    // True while a catch-up programme is set.
    val catchupActive = liveVm.catchupProgramme.collectAsStateWithLifecycle().let { c -> remember(c) { derivedStateOf { c.value != null } } }
    // Whether the main player is on mpv. The HUD's onExo depends on it.
    val mainOnMpv = player.mpvActiveState.collectAsStateWithLifecycle()
    val vodExoActive = player.exoActiveState.collectAsStateWithLifecycle()
    val timeshiftResumeAt = liveVm.timeshiftResumeAt.collectAsStateWithLifecycle()
    // Recording what plays now is offered for a live channel; the HUD shows when one is under way.
    val recordWatchingEnabled = remember { derivedStateOf { zapSource.value == MainSection.LIVE_TV && liveChannel != null } }
    val activeProfileId by shellVm.activeProfileId.collectAsStateWithLifecycle()
    // Rebuilt when the channel or the profile changes. The first recording on that channel that is
    // SCHEDULED or RECORDING makes it non-null, and the HUD then shows a recording under way.
    val playerRecording = remember(liveChannel?.id, activeProfileId) {
        recordings.observe(activeProfileId).map { list ->
            list.firstOrNull { it.channelId == liveChannel?.id && (it.status == RecordingStatus.SCHEDULED || it.status == RecordingStatus.RECORDING) }
        }
    }.collectAsStateWithLifecycle(null)
    // remember without keys builds the combined flow once for the shell's life.
    val statusLines by remember { statusLines(syncTracker, epgTracker, trendingTracker, downloadTracker, recordings) }.collectAsStateWithLifecycle(emptyList())

    // Moving focus does nothing while the selected item is not composed.
    val focusRail: () -> Unit = { runCatching { railFocus.requestFocus() } }
    // Where the open screen has nothing to focus yet, focus stays where it is.
    val focusScreen: suspend () -> Unit = { enterFocus(screenFocus, { focusedLayer.value == ShellLayer.CONTENT }) }
    // Passes an empty resumeVideo, so exiting does not resume playback.
    val exitPlayer: () -> Unit = {
        onFullscreenExit(movieVm, seriesVm, {}, liveVm, player, subtitleController, selectedSection, focusRail,
            playerMode, showChannelList, showHistoryList, restoreFocus)
    }
    // With the mini player off in Settings, leaving the full-screen player stops it rather than docking it.
    val pipEnabled = settingsRepo.pipEnabled.collectAsStateWithLifecycle(true)
    // Docks when the mini player is on, and stops the player otherwise.
    val dockPlayer: () -> Unit = { if (pipEnabled.value) enterMiniPlayer({}, focusRail, playerMode, restoreFocus) else exitPlayer() }
    // The rail's selection handler. It docks a full-screen player, resets search state, and then
    // moves focus into the new screen.
    val selectFromNav = onSectionSelected(scope, searchVm, playerMode, trendingSearchActive, restoreTrendingSearchFocus,
        focusScreen, dockPlayer, onSelectSection)
    // Rebuilt each composition, so Back sees the current selected section.
    val back = onBackPressed(playerMode, showAvatarPicker, showPlaylistPicker, showExit, selectedSection, restoreFocus,
        onSelectSection, searchReturn, focusedLayer, focusRail, exitPlayer, homeReturn, trendingSearchActive, restoreTrendingSearchFocus)
    // Uses the id-based overload.
    val playLive: (Long) -> Unit = { id ->
        onGuideChannelSelected(scope, liveVm, selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode, id)
    }
    // The preview engine is used only for live-on-Exo playback that came from Live TV. Example:
    // with liveOnExo set while a movie from Movies plays, mpvEngine is chosen.
    val dockedEngine: PlaybackEngine = if (liveOnExo.value && zapSource.value == MainSection.LIVE_TV) liveVm.previewEngine else mpvEngine
    // zapSource is passed as origin, so expanding keeps the section that started playback instead
    // of the current one.
    val expandPlayer: () -> Unit = {
        openFullscreen(selectedSection, homeVm, liveVm, subtitleController, player, restoreFocus, zapSource, playerMode, zapSource.value)
    }
    // Goes to audio-only on the engine that actually plays.
    val toAudioMode: () -> Unit = { enterAudioOnlyMode(liveVm, mpvEngine, focusRail, liveOnExo, playerMode, restoreFocus) }
    // The focus-now-playing action moves focus into the mini or audio controls.
    val dispatchShortcut = onShortcutAction(selectFromNav, playerMode, dockPlayer, onSwitchProfile, playlists, showPlaylistPicker,
        { continueLastWatched(continueTarget, scope, liveVm, movieVm, seriesVm, selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode) },
        { focusPlayerEntry(playerMode, miniEntryFocus, audioEntryFocus) }, expandPlayer, toAudioMode, dockedEngine, zapSource, timeshifted, liveVm)
    // Null when there is no dispatcher owner.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // A zap reference is passed only while the playback came from Live TV.
    val shortcuts = ShortcutKeyHandler(backDispatcher, dockedEngine, if (zapSource.value == MainSection.LIVE_TV) zapReference(liveVm) else null,
        remoteShortcutBindings, remoteShortcutsEnabled, shortcutKeyCode, shortcutHoldJob, shortcutLongFired, scope, dispatchShortcut, playerMode)
    // Always enabled. The multiview BackHandler below is registered later, so it takes Back first
    // while it is enabled.
    BackHandler { back() }
    // Holding Back with a player docked moves focus into its controls, or from them back to the screen.
    val miniHasFocus = remember { mutableStateOf(false) }
    // Gets whether the rail holds focus and whether a docked player shows, plus fresh holders for
    // its own timing. Its last lambda toggles focus between the screen and the player controls.
    val railAndBack = RailAndBackKeyHandler(
        focusedLayer.value == ShellLayer.SIDEBAR, playerMode.playerMode == PlayerMode.MINI || playerMode.playerMode == PlayerMode.AUDIO,
        scope, remember { mutableLongStateOf(0L) }, remember { mutableStateOf(false) }, remember { mutableStateOf<Job?>(null) },
        remember { mutableStateOf(false) },
    ) { focusShellOrNowPlaying({ focusPlayerEntry(playerMode, miniEntryFocus, audioEntryFocus) }, miniHasFocus, screenFocus) }
    // What a home-screen row or a match alert names opens once the shell shows.
    val intentRequest by PendingShellRequest.intent.collectAsStateWithLifecycle()
    // Used to look up the match that an intent names.
    val sports: SportsRepository = koinInject()
    // Clears the goal toast and then switches to the match.
    val switchToGoalMatch: (Match) -> Unit = { m -> onGoalMatchSelected(scope, goalToast, sportsPlayback, exitPlayer, onSelectSection, liveVm, previewChannel, m) }
    // Keyed on the request, so each new intent runs once.
    LaunchedEffect(intentRequest) {
        intentRequest?.let {
            // Cleared once handled: clearing first would restart this effect and cancel a lookup under way (a movie's).
            onShellIntent(it, playLive, movieVm, seriesVm, onSelectSection, restoreFocus, sports, switchToGoalMatch)
            // compareAndSet clears only when the stored intent is still this one. A newer intent
            // that arrived in the meantime is kept and restarts this effect.
            PendingShellRequest.intent.compareAndSet(it, null)
        }
    }
    // Back while a multiview tile waits for its channel returns to the wall.
    BackHandler(enabled = multiviewPickFor.value != null) { multiviewPickFor.value = null; liveVm.hideCategoryBrowser() }
    // A due reminder switches, notifies or asks, per the reminder mode.
    val dueReminder = currentDueReminders(dueReminders).firstOrNull()
    // Plays a reminder's channel through the shared player hand-off.
    val watchDue: (ReminderEntity) -> Unit = {
        onReminderWatched(scope, reminderManager, liveVm, selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode, it)
    }
    // Keyed on the first due reminder's id, so each reminder is handled once while it stays first.
    LaunchedEffect(dueReminder?.id) { dueReminder?.let { onDueReminderShown(scope, reminderManager, it, watchDue, it.title, toast, reminderMode) } }
    // The sleep timer stops what plays here; multiview tiles go with the shell; goal alerts show while a live channel plays.
    val stopForSleep = rememberUpdatedState(exitPlayer)
    // Keyed on the timer only. stopForSleep supplies the latest exitPlayer.
    DisposableEffect(sleepTimer) { sleepTimerEffect(sleepTimer, stopForSleep, this) }
    // Runs once. The wall's tiles are released when the shell leaves composition.
    DisposableEffect(Unit) { MultiviewReleaseOnDispose(multiview) }
    // While something plays, its source is watched (a live channel's, else the item's by its pin key).
    val watchSession: WatchSession = koinInject()
    // The main player's current item; its pinKey gives a source id.
    val playingMeta by player.currentMeta.collectAsStateWithLifecycle()
    // Null while nothing plays. Live uses the channel's source. Otherwise the text before ':' in
    // pinKey is parsed, so "12:345" gives 12, and text that is not a number gives null.
    val watchingSourceId = if (playerMode.playerMode == PlayerMode.NONE) null
        else if (zapSource.value == MainSection.LIVE_TV) liveChannel?.sourceId else playingMeta.pinKey?.substringBefore(':')?.toLongOrNull()
    // Keyed on the source id, so changing sources disposes the old session before the new one
    // opens.
    DisposableEffect(watchingSourceId) {
        // Opens the session only when there is a source id.
        watchingSourceId?.let(watchSession::open)
        WatchSessionOnDispose(watchingSourceId, watchSession)
    }
    // True only while some player shows a stream from Live TV.
    val isTunedLive = playerMode.playerMode != PlayerMode.NONE && zapSource.value == MainSection.LIVE_TV
    // Restarts whenever live playback starts or stops.
    LaunchedEffect(isTunedLive) { goalAlertCollector(isTunedLive, sportsPlayback, goalToast) }
    // Restarts on each new toast.
    LaunchedEffect(goalToast.value) { goalToastDismiss(goalToast) }
    // A catch-up asked of a channel without archive says so.
    val catchupUnavailable = stringResource(R.string.content_catchup_unavailable)
    // Keyed on liveVm, so it runs for the shell's life.
    LaunchedEffect(liveVm) { catchupUnavailableLambda(liveVm, toast, catchupUnavailable) }
    // The tile's preview is capped at 720p; full screen lifts the cap.
    LaunchedEffect(liveVm) { snapshotFlow { playerMode.value == PlayerMode.FULLSCREEN }.collect(MaxHeightCollector(liveVm)) }
    // The rail takes focus once it is on screen; the profile's startup channel, if any, then plays.
    LaunchedEffect(Unit) { ownTVShellFocusAfterFrame(focusRail); shellVm.startupChannelId()?.let(playLive) }

    // OK while a goal toast shows switches to its match, as the toast says.
    val goalOk: (KeyEvent) -> Boolean = { e ->
        val alert = readGoalToast(goalToast)
        if (alert == null || (e.key != Key.DirectionCenter && e.key != Key.Enter)) false else {
            // Acts on key-up only. Key-down returns true as well, so no other handler sees either
            // half.
            if (e.type == KeyEventType.KeyUp) onGoalAlertClick(switchToGoalMatch, alert)
            // Consumes the key, so neither the rail, the shortcuts nor the content reacts to it.
            true
        }
    }
    // The goal toast goes first, then rail and Back handling, then shortcuts. The first handler to
    // return true stops the others.
    Box(modifier.fillMaxSize().onPreviewKeyEvent { goalOk(it) || railAndBack(it) || shortcuts(it) }) {
        // The banner sits above the rail and the content in one column.
        Column(Modifier.fillMaxSize()) {
            // The banner leaves the layout entirely while online.
            if (!online) OfflineBanner()
            // The rail and the content side by side.
            Row(Modifier.fillMaxSize()) {
                // The rail is 280 dp wide. Any focus inside it marks the SIDEBAR layer.
                Column(
                    Modifier.width(280.dp).fillMaxHeight().padding(16.dp)
                        .onFocusChanged { if (it.hasFocus) focusedLayer.value = ShellLayer.SIDEBAR },
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Every MainSection entry is listed, in declaration order.
                    MainSection.entries.forEach { section ->
                        val item = if (section == selectedSection) Modifier.focusRequester(railFocus) else Modifier
                        // A click goes through onNavSectionSelected, which sets Sports' panel mode
                        // first.
                        StageSurface(
                            onClick = { onNavSectionSelected(selectFromNav, panelMode, section) },
                            radius = 12.dp,
                            modifier = item.fillMaxWidth(),
                        ) {
                            // The label row with the optional detail line under it.
                            Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The selected section is drawn bolder, 800 against 500.
                                    Text(
                                        stringResource(section.labelRes),
                                        Modifier.weight(1f),
                                        color = StageColors.Text,
                                        style = stageText(18, if (section == selectedSection) 800 else 500),
                                    )
                                    // No count appears for a section missing from railCounts.
                                    railCounts.railCounts[section]?.let { Text("$it", color = StageColors.Muted, style = stageText(14, 500)) }
                                }
                                // railDetail returns null for sections without a second line.
                                railDetail(section, railDetails.railDetails)?.let {
                                    Text(it, color = StageColors.Muted, style = stageText(13, 400), maxLines = 1)
                                }
                            }
                        }
                    }
                }
                // The content Box. Any focus inside marks the CONTENT layer, and screenFocus with
                // focusGroup lets focusScreen enter it.
                Box(Modifier.weight(1f).fillMaxHeight().onFocusChanged { if (it.hasFocus) focusedLayer.value = ShellLayer.CONTENT }.focusRequester(screenFocus).focusGroup()) {
                    // Sections without a case draw nothing in the content area.
                    when (selectedSection) {
                        // Home's play and open callbacks.
                        MainSection.HOME -> {
                            // Plays a movie and opens the player.
                            val playMovie: (Long, Long) -> Unit = { id, pos ->
                                scope.launch { playMovieAndOpen(movieVm, id, pos, selectedSection, homeVm, liveVm, subtitleController, player, restoreFocus, zapSource, playerMode) }
                            }
                            // Plays an episode and opens the player.
                            val playEpisode: (Long, Long, Long) -> Unit = { seriesId, epId, pos ->
                                scope.launch { playSeriesAndOpen(seriesVm, seriesId, epId, pos, selectedSection, homeVm, liveVm, subtitleController, player, restoreFocus, zapSource, playerMode) }
                            }
                            // homeReturn makes Back from Movies go to Home.
                            val openMovie: (MovieEntity) -> Unit = { homeReturn.value = MainSection.MOVIES; onMovieRevealed(movieVm, onSelectSection, restoreFocus, it) }
                            // homeReturn makes Back from Series go to Home.
                            val openSeries: (SeriesEntity) -> Unit = { homeReturn.value = MainSection.SERIES; onSeriesOpened(seriesVm, onSelectSection, restoreFocus, it) }
                            // The query becomes a trending search, so Back returns to Home.
                            val search: (String) -> Unit = { onSearchQuerySubmitted(searchVm, onSelectSection, trendingSearchActive, restoreTrendingSearchFocus, it) }
                            // A deployment that names a panel gets the panel's home; otherwise the profile's own rows.
                            if (PanelConnection.configured) PanelHomeDashboard(
                                onOpenMovie = openMovie,
                                onOpenSeries = openSeries,
                                onSearch = search,
                                onChildFocused = {},
                                start = 0.dp,
                                onEntryHook = null,
                                continued = continueTiles(homeVm.uiState.collectAsStateWithLifecycle().value.continueItems, playMovie, playEpisode, playLive),
                                onPlayChannel = playLive,
                            ) else HomeScreen(
                                homeVm,
                                onPlayChannel = { id, zap ->
                                    scope.launch { ensureLiveZapPlaying(zap, liveVm, id, selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode) }
                                },
                                onPlayMovie = playMovie,
                                onPlayEpisode = playEpisode,
                                onOpenMovie = openMovie,
                                onOpenSeries = openSeries,
                                onActivateTrending = { item, onUnavailable ->
                                    scope.launch {
                                        // Resolves the trending item and plays or opens it.
                                        // onUnavailable reports a miss.
                                        playTrendingItem(homeVm, item, movieVm, onUnavailable, seriesVm, onSelectSection, selectedSection, liveVm,
                                            subtitleController, player, restoreFocus, zapSource, playerMode)
                                    }
                                },
                                onOpenTrendingSearch = search,
                                onChildFocused = {},
                                // Home takes focus back only where the content held it as Home opened; at the start the rail keeps it.
                                restoreFocus = remember { restoreFocus.value && focusedLayer.value == ShellLayer.CONTENT },
                                restoreTrendingSearchFocus = restoreTrendingSearchFocus.value,
                                onRestored = { restoreFocus.value = false; restoreTrendingSearchFocus.value = false },
                                previewEnabled = playerMode.playerMode == PlayerMode.NONE,
                                toast = toast,
                                start = 24.dp,
                            )
                        }
                        // A column holding the Multiview entry and the Live TV screen.
                        MainSection.LIVE_TV -> Column(Modifier.fillMaxSize()) {
                            // Multiview opens on the previewed channel; a tile waiting for a channel takes the pick.
                            if (multiviewOn.multiviewEnabled && multiviewPickFor.value == null) StageSurface(
                                onClick = { openMultiviewForPreview(openMultiview, previewChannel, multiview) },
                                radius = 12.dp,
                                modifier = Modifier.padding(start = 24.dp, top = 16.dp).focusRequester(multiviewEntry),
                            ) {
                                // The label of the Multiview entry.
                                Text(stringResource(R.string.settings_vp_cat_multiview), Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                                    color = StageColors.Text, style = stageText(18, 600))
                            }
                            // While a tile waits, a watched channel fills that tile instead of
                            // playing. The preview stops, the pick ends, and the category browser
                            // hides.
                            LiveScreen(liveVm, onWatch = { ch ->
                                val tile = multiviewPickFor.value
                                if (tile == null) playLive(ch.id)
                                else { liveVm.stopPreview(); multiview.value?.fill(tile, ch); multiviewPickFor.value = null; liveVm.hideCategoryBrowser() }
                            }, onCatchup = { ch, prog -> onCatchupSelected(liveVm, homeVm, restoreFocus, zapSource, playerMode, ch, prog) }, Modifier.weight(1f))
                        }
                        // Guide picks play with their zap list.
                        MainSection.EPG -> GuideStage(
                            epgVm,
                            onChannelSelected = { ch, zap ->
                                scope.launch { ensureLiveZapPlaying(zap, liveVm, ch.id, selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode) }
                            },
                            onPlayCatchup = { ch, prog -> onCatchupSelected(liveVm, homeVm, restoreFocus, zapSource, playerMode, ch, prog) },
                        )
                        // Series' play callback hands over to the player.
                        MainSection.SERIES -> SeriesScreen(
                            seriesVm,
                            onPlay = { enterPlayer(selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode) },
                            toast = toast,
                            // Back over the full-screen player leaves the player, not the series.
                            active = playerMode.playerMode != PlayerMode.FULLSCREEN,
                            restoreFocus = restoreFocus.value,
                            onRestored = { restoreFocus.value = false },
                        )
                        // Movies' full-screen callback hands over to the player.
                        MainSection.MOVIES -> MoviesScreen(
                            movieVm,
                            onFullscreen = { enterPlayer(selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode) },
                            toast = toast,
                            restoreFocus = restoreFocus.value,
                            onRestored = { restoreFocus.value = false },
                        )
                        // The playlist label is empty when the active id matches no playlist.
                        MainSection.MORE -> MoreScreen(
                            profileName = profileName,
                            playlistLabel = playlists.firstOrNull { it.id == activePlaylistId }?.name ?: "",
                            avatarId = avatarId,
                            avatarPath = avatarPath,
                            onSwitchProfile = onSwitchProfile,
                            onPickAvatar = { showAvatarPicker.showAvatarPicker = true },
                            onOpenSettings = { group, search -> onSettingsGroupSelected(onSelectSection, settingsStart, group, search) },
                            onPlayChannel = playLive,
                            onPlayMovie = { id, pos ->
                                scope.launch { playMovieThenFullscreen(movieVm, id, pos, selectedSection, homeVm, liveVm, subtitleController, player, restoreFocus, zapSource, playerMode) }
                            },
                            onPlayEpisode = { seriesId, epId, pos ->
                                scope.launch { playSeriesThenFullscreen(seriesVm, seriesId, epId, pos, selectedSection, homeVm, liveVm, subtitleController, player, restoreFocus, zapSource, playerMode) }
                            },
                            onOpenSeries = { onSeriesByIdSelected(seriesVm, onSelectSection, restoreFocus, it) },
                            onChildFocused = {},
                            onPlayRecording = { enterPlayer(selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode) },
                            restoreFocus = restoreFocus.value,
                            onRestored = { restoreFocus.value = false },
                        )
                        // Settings uses the shell's Back, so Back from Settings follows
                        // onBackPressed and goes to More.
                        MainSection.SETTINGS -> SettingsScreen(onBack = back, start = settingsStart.settingsStart)
                        // A deployment that names a panel gets the panel's sports guide; a channel picked there tunes.
                        MainSection.SPORTS -> if (PanelConnection.configured) PanelSportsEntry(
                            onSearch = { onSearchQuerySubmitted(searchVm, onSelectSection, trendingSearchActive, restoreTrendingSearchFocus, it) },
                            onChildFocused = {},
                            onPlayChannel = playLive,
                            onEntryHook = null,
                        ) else SportsScreen(
                            onPlayChannel = { ch, _ ->
                                scope.launch {
                                    // Plays the match's channel and opens the player.
                                    playLiveAndOpen(liveVm, ch.id, selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode)
                                }
                            },
                            // The playlists page is the first settings group.
                            onAddPlaylist = { onSettingsGroupSelected(onSelectSection, settingsStart, 0, false) },
                            onChildFocused = {},
                            onEntryHook = {},
                            contentStart = 0.dp,
                            // Back over the full-screen player leaves the player, not the match.
                            active = playerMode.playerMode != PlayerMode.FULLSCREEN,
                            liveVm = liveVm,
                        )
                        // Search results and what each one does.
                        MainSection.SEARCH -> {
                            // Collected only while Search is shown.
                            val liveView = liveVm.liveView.collectAsStateWithLifecycle()
                            // A programme that started at or before now tunes its channel. One
                            // that starts later reveals the channel in the list, switching away
                            // from the guide view if it is set.
                            SearchScreen(
                                searchVm,
                                onChannel = { playLive(it.id) },
                                // A programme on now tunes its channel; a later one shows the channel in its list.
                                onProgramme = {
                                    if (it.programme.startMs <= System.currentTimeMillis()) playLive(it.channel.id)
                                    else onLiveChannelRevealed(liveVm, onSelectSection, restoreFocus, liveView, searchReturn, it.channel)
                                },
                                onMovie = { onSearchMovieSelected(movieVm, onSelectSection, restoreFocus, searchReturn, it) },
                                onSeries = { onSeriesOpenedFromSearch(seriesVm, onSelectSection, searchReturn, it) },
                            )
                        }
                        // Downloads gets its view model straight from Koin.
                        MainSection.DOWNLOADS -> DownloadsScreen(
                            koinViewModel(),
                            onPlay = { enterPlayer(selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode) },
                            restoreFocus = restoreFocus.value,
                            onRestored = { restoreFocus.value = false },
                        )
                        else -> Unit
                    }
                }
            }
        }
        // The player layer: live plays on the preview engine when it is on Exo, everything else on mpv.
        val engine = dockedEngine
        // Drawn before the player layer. Later Box children draw on top, so the full-screen player
        // covers the status line.
        StatusLine(weather, fahrenheit, clockColors.clockColors, statusLines, Modifier.align(Alignment.TopEnd).padding(24.dp))
        // mpv draws the main player's video. The other engine draws the preview engine's video,
        // without the resolution-match and pause options.
        val surface: @Composable (Modifier) -> Unit = { m ->
            if (engine === mpvEngine) MpvVideoSurface(player, m, autoFrameRate.autoFrameRate, afrMatchResolution.afrMatchResolution, afrPauseSecs.afrPauseSecs)
            else ExoPreviewSurface(liveVm.previewEngine, m, autoFrameRate = autoFrameRate.autoFrameRate)
        }
        // An item with sound and no picture shows the audio-only badge where its picture would be.
        val audioOnlyMedia = player.audioOnlyMedia.collectAsStateWithLifecycle()
        // The badge shows only on mpv playback of an item without picture.
        val audioOnlyBadge = engine === mpvEngine && isAudioOnlyMedia(audioOnlyMedia)
        // One branch per mode. NONE draws nothing.
        when (playerMode.playerMode) {
            // Up and Down stay in the full-screen player, not the hidden shell behind it.
            PlayerMode.FULLSCREEN -> Box(Modifier.fillMaxSize().background(Color.Black).trapVerticalFocusExit().focusGroup()) {
                // The video fills the screen under the HUD.
                surface(Modifier.fillMaxSize())
                // The badge covers the spot where the picture would be.
                if (audioOnlyBadge) AudioOnlyBadge(Modifier.fillMaxSize())
                // Content whose frame rate the screen could match better offers Auto frame rate, until the offer is answered.
                AutoFrameRatePrompt(
                    (if (engine === mpvEngine) player.videoFps else liveVm.previewEngine.videoFps).collectAsStateWithLifecycle().value,
                    autoFrameRate.autoFrameRate, afrPrompted.afrPrompted,
                    onEnable = { onPlayerSettingSaved(scope, settingsRepo) },
                    onDismiss = { onPlayerSettingCleared(scope, settingsRepo) },
                )
                // Live excludes catch-up, so a catch-up programme gets the HUD for recorded
                // content and subtitles.
                val live = zapSource.value == MainSection.LIVE_TV && !catchupActive.catchupActive
                // While a live channel plays full screen, the remote's recall key goes back to the channel before it.
                if (live) DisposableEffect(liveVm) { livePreviousEffect(playbackSession, liveVm, this) }
                // The context decides whether subtitles can be reached.
                val subtitleContext = subtitleController.context.collectAsStateWithLifecycle()
                // The external subtitle currently shown. Its label goes to the HUD.
                val shownSubtitle by subtitleController.active.collectAsStateWithLifecycle()
                // Once the item plays on ExoPlayer, the subtitle chosen for it before comes back.
                val duration by engine.duration.collectAsStateWithLifecycle()
                // Loaded means Exo is playing and a duration above zero is known.
                val itemLoaded = vodExoActive.vodExoActive && duration > 0L
                // Restarts when the context changes or loading completes, and acts only once the
                // item has loaded.
                LaunchedEffect(subtitleContext.subtitleContext, itemLoaded) { if (itemLoaded) subtitleController.restore() }
                // Remembered inside the full-screen branch, so both dialogs reset whenever full
                // screen is left.
                val showSubtitleSearch = remember { mutableStateOf(false) }
                val showLocalSubPicker = remember { mutableStateOf(false) }
                // Live playback and a NONE context both hide the subtitle actions.
                val subtitlesReachable = !live && subtitleContext.subtitleContext != SubtitleController.Context.NONE
                // Actions that do not apply are passed as null through takeIf, for example
                // tune-by-number outside live playback or with direct tune off.
                PlayerHud(
                    engine = engine,
                    isLive = live,
                    nowNext = liveEpg.takeIf { zapSource.value == MainSection.LIVE_TV },
                    buffering = player.buffering,
                    error = if (engine === mpvEngine) player.error else liveVm.previewEngine.error,
                    zoomMode = if (engine === mpvEngine) player.zoomMode else liveVm.previewEngine.zoomMode,
                    onExo = !mainOnMpv.value || engine !== mpvEngine,
                    onSwitchEngine = if (live) toggleForceMpvFunction(liveVm) else toggleVodEngineFunction(player),
                    liveOffsetSec = liveOffset,
                    canRewind = canRewindLive.canRewindLive,
                    onRewindLive = rewindLiveFunction(liveVm),
                    onForwardLive = forwardLiveFunction(liveVm),
                    onScrubLive = scrubLiveFunction(liveVm),
                    onJumpBack = jumpBackToFunction(liveVm),
                    onGoToLive = goToLiveFunction(liveVm),
                    currentJumpOptions = currentJumpOptionsFunction(liveVm),
                    currentCatchupWindow = currentCatchupWindowFunction(liveVm),
                    timeshiftGaps = timeshiftGapsFunction(liveVm),
                    onTuneByNumber = tuneByNumberFunction(liveVm).takeIf { live && directTuneEnabled.directTuneEnabled },
                    onPreviousChannel = previousChannelFunction(liveVm).takeIf { live && previousLiveChannel.previousLiveChannel != null },
                    recording = playerRecording.value != null,
                    onRecord = liveChannel?.takeIf { live && recordWatchingEnabled.recordWatchingEnabled }?.let { ch ->
                        { scope.launch { recordings.recordNow(activeProfileId, ch, ch.epgChannelId?.let { epgDao.nowPlaying(it, System.currentTimeMillis()) }) } }
                    },
                    timeshiftResume = timeshiftResumeAt.value != null,
                    onResumeTimeshift = ResumeTimeshiftRef(liveVm),
                    onDismissTimeshiftResume = DismissTimeshiftResumeRef(liveVm),
                    onSearchSubtitles = { showSubtitleSearch.showSubtitleSearch = true }.takeIf { subtitlesReachable },
                    onLoadSubtitleFile = { showLocalSubPicker.showLocalSubPicker = true }.takeIf { subtitlesReachable },
                    onZap = remember(liveVm) { ZapLiveChannel(liveVm) }.takeIf { live && canZapLive(liveCanZap) },
                    externalSubtitle = shownSubtitle?.label,
                    remoteShortcuts = RemoteShortcutEnvironment(dispatchShortcut),
                )
                // A channel played from a match in Sports carries that match's live score line.
                currentSportsSession(sportsSession)?.takeIf { s -> zapSource.value == MainSection.SPORTS && s.options.any { it.channel.id == liveChannel?.id } }?.let {
                    // Drawn at the top centre over the HUD.
                    Box(Modifier.align(Alignment.TopCenter).padding(24.dp)) { sportsScoreLine(sportsPlayback, it, sportsConfig) }
                }
                // Drawn over the HUD while its flag is set.
                if (showSubtitleSearch.showSubtitleSearch) SubtitleSearchScreen(onDismiss = { showSubtitleSearch.showSubtitleSearch = false })
                // The local subtitle browser.
                if (showLocalSubPicker.showLocalSubPicker) {
                    // Resolved here because the callback runs outside composition.
                    val subtitleLoadFailed = stringResource(R.string.player_subtitles_load_failed)
                    // Accepts only srt, vtt, ass and ssa files.
                    StorageBrowser(
                        stringResource(R.string.settings_choose_local_file),
                        BrowseMode.FILE,
                        { onLocalSubtitleFilePicked(scope, showLocalSubPicker, subtitleController, toast, subtitleLoadFailed, it) },
                        { showLocalSubPicker.showLocalSubPicker = false },
                        setOf("srt", "vtt", "ass", "ssa"),
                    )
                }
            }
            // Placed by miniPos with 32 dp of padding. Its width is the size percentage and its
            // height follows from 16:9, so 25 gives a quarter-width window.
            PlayerMode.MINI -> Box(
                Modifier.align(miniAlignment(miniPos)).padding(32.dp).onFocusChanged { miniHasFocus.miniHasFocus = it.hasFocus }
                    .fillMaxWidth(miniSizePct.miniSizePct / 100f).aspectRatio(16f / 9f).background(Color.Black),
            ) {
                // The video fills the mini window.
                surface(Modifier.matchParentSize())
                // The compact badge fits the small window.
                if (audioOnlyBadge) AudioOnlyBadge(Modifier.matchParentSize(), compact = true)
                // The mini player's Back sends focus to the rail and keeps playback running.
                MiniPlayer(
                    engine,
                    onExpand = expandPlayer,
                    onClose = exitPlayer,
                    onCycleSize = { onMiniSizeChanged(scope, settingsRepo, miniSizePct) },
                    onCyclePosition = { onMiniPositionChanged(scope, settingsRepo, miniPos) },
                    onAudioMode = toAudioMode,
                    entryFocusRequester = miniEntryFocus,
                    onBack = focusRail,
                    modifier = Modifier.matchParentSize(),
                )
            }
            // A full-width bar at the bottom. Its focus feeds miniHasFocus as the mini player's
            // does.
            PlayerMode.AUDIO -> Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(24.dp).onFocusChanged { miniHasFocus.miniHasFocus = it.hasFocus }) {
                // Favourites apply only to a live channel from Live TV.
                val fav = liveChannel?.takeIf { zapSource.value == MainSection.LIVE_TV }
                // The favourite toggle does nothing when there is no live channel.
                audioNowPlayingBarContent(player, liveVm, mpvEngine, expandPlayer, exitPlayer, audioEntryFocus, fav?.id in liveFavorites,
                    { fav?.let(liveVm::toggleFavorite) }, liveOnExo, zapSource, liveCanZap)
            }
            else -> Unit
        }
        // The multiview wall covers the shell, except while one of its tiles waits for a channel.
        val grid = multiview.value
        // The wall is drawn above the player layer and traps focus, so nothing behind it gets
        // focus.
        if (grid != null && multiviewPickFor.value == null) MultiviewScreen(
            grid,
            // Focus enters the Live TV screen behind the wall, as the pick's list opens there.
            onPickChannel = { onMultiviewTilePicked(liveVm, multiviewPickFor, it); scope.launch { enterFocus(screenFocus) } },
            onFullscreen = { onMultiviewChannelPicked(grid, liveVm, multiview, multiviewPickFor, playerMode, it) },
            // Back from the wall gives focus back to the Multiview entry that opened it, once the wall is gone.
            onExit = { onMultiviewExit(grid, exitPlayer, multiview, multiviewPickFor); scope.launch { enterFocus(multiviewEntry) } },
            modifier = Modifier.trapAllFocusExit().focusGroup(),
        )
        // The panel guide status sits at the bottom start.
        PanelGuideStatus(Modifier.align(Alignment.BottomStart).padding(24.dp))
        // The toast sits above the content and the player.
        InAppToast(toast, Modifier.align(Alignment.BottomCenter))
        // Asks whether to keep downloading when watching takes a one-connection account's stream.
        DownloadWatchPrompt(onClosePlayer = exitPlayer)
        // The goal toast is drawn at the top centre while one is set.
        readGoalToast(goalToast)?.let { GoalToast(it, Modifier.align(Alignment.TopCenter).padding(24.dp)) }
        // Confirming runs onExit; dismissing only closes the dialog.
        if (showExit.showExit) ExitDialog(onConfirm = onExit, onDismiss = { showExit.showExit = false })
        // A restore the app left unfinished (its marker is still set when the shell opens) is told once.
        if (!readRestoreNoticeDismissed(restoreNoticeDismissed)) currentIncompleteRestore(incompleteRestore)?.let {
            // Dismissing hides the dialog for this session and clears the stored marker.
            IncompleteRestoreDialog(it, onDismiss = { onRestoreNoticeDismissed(scope, restoreNoticeDismissed, settingsRepo) })
        }
        // The playlist menu.
        if (showPlaylistPicker.showPlaylistPicker) {
            // Picking a playlist sets it active and closes the menu.
            stagePlaylistPill(playlists, activePlaylistId, playlists.firstOrNull { it.id == activePlaylistId }?.name ?: "",
                { onSetActivePlaylist(it); showPlaylistPicker.showPlaylistPicker = false }, playlistPillBounds, showPlaylistPicker)
        }
        // The avatar picker. Custom pictures go through the chooser below.
        if (showAvatarPicker.showAvatarPicker) AvatarPickerDialog(avatarId, onSetAvatar, avatarPath,
            onPickCustom = { showAvatarChooser.showAvatarChooser = true }, onClearCustom = onClearCustomAvatar,
            onDismiss = { showAvatarPicker.showAvatarPicker = false })
        // Gets whether a custom picture path exists. A pick stores the picture for the active
        // profile.
        if (showAvatarChooser.showAvatarChooser) ProfilePictureChooser(avatarPath.isNotBlank(),
            onPicked = { profilesVm.setPicture(shellVm.activeProfileId.value, it); showAvatarChooser.showAvatarChooser = false },
            onClear = { onClearCustomAvatar(); showAvatarChooser.showAvatarChooser = false },
            onDismiss = { showAvatarChooser.showAvatarChooser = false })
        // In ASK mode the first due reminder asks first. Watching plays its channel; cancelling
        // dismisses it through the reminder manager.
        dueReminder?.takeIf { currentReminderMode(reminderMode) == SettingsRepository.ReminderMode.ASK }?.let { r ->
            StageConfirm(r.title, null, stringResource(R.string.content_key_watch), onConfirm = { watchDue(r) },
                onCancel = { scope.launch { reminderDismiss(reminderManager, r) } })
        }
    }
}
