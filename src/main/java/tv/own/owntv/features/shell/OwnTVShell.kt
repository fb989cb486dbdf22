package tv.own.owntv.features.shell

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.settings.ClockColors
import tv.own.owntv.core.settings.RemoteShortcutBinding
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.core.theme.AnimationLevel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.shell.components.SettingsStart
import tv.own.owntv.player.LiveProgramme
import tv.own.owntv.player.PlaybackSession

/* ────────────────────────── Compose state accessors ──────────────────────────
 * Read (and, for mutable state, write) access to the shell's Compose state holders. */

internal var MutableLongState.railKeyAt: Long
    get() = longValue
    set(v) { longValue = v }
/**
 * Each accessor only renames `value`, so reading it in composition subscribes to changes exactly
 * as reading `value` would, and writing it triggers the same recomposition.
 */
private var MutableState<ShellLayer>.focusedLayer: ShellLayer
    get() = value
    set(v) { value = v }
/**
 * These are extensions on the generic state type, not on one instance, so every
 * `MutableState<Boolean>` in this file also exposes `showAvatarPicker`, `openEpgAdd` and the rest.
 * Pick the name that matches the holder.
 */
private var MutableState<Boolean>.showExit: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.showAvatarPicker: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.showAvatarChooser: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.showPlaylistPicker: Boolean
    get() = value
    set(v) { value = v }
/**
 * `internal` accessors are meant for other files in the module; the `private` ones are visible
 * only in this file.
 */
internal var MutableState<PlayerMode>.playerMode: PlayerMode
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.openEpgAdd: Boolean
    get() = value
    set(v) { value = v }
internal var MutableState<Boolean>.restoreFocus: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<MainSection>.searchReturn: MainSection
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.restoreTrendingSearchFocus: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.trendingSearchActive: Boolean
    get() = value
    set(v) { value = v }
internal val State<Boolean>.remoteShortcutsEnabled
    get() = value
private val State<ClockColors>.clockColors get() = value
internal val State<List<RemoteShortcutBinding>>.remoteShortcutBindings
    get() = value
internal val State<Int>.miniSizePct get() = value
private val State<String>.miniPosName get() = value
private val State<Boolean>.ambientGlowEnabled get() = value
private val State<Boolean>.ambientGlowPulse get() = value
private val State<AnimationLevel>.shellAnimationLevel get() = value
internal val State<SettingsRepository.NavStyle>.navStyle
    get() = value
internal val State<SettingsRepository.NavSize>.navSize get() = value
/**
 * This reads the same kind of holder as `navSize`, so the caller decides which `State<NavSize>` it
 * applies to.
 */
private val State<SettingsRepository.NavSize>.navWiden get() = value
private val State<SettingsRepository.NavLength>.navLength get() = value
private val State<Int>.navHideAfterMs get() = value
private val State<Map<MainSection, Int>>.railCounts get() = value
private val State<RailDetails>.railDetails get() = value
/**
 * This holds a function rather than a flag. Callers must invoke the returned lambda, and assigning
 * a new one replaces the handler that later reads will get.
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
private var MutableState<SettingsStart>.settingsStart: SettingsStart
    get() = value
    set(v) { value = v }
private var MutableState<Rect>.playlistPillBounds: Rect
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.miniHasFocus: Boolean
    get() = value
    set(v) { value = v }
private val State<SubtitleController.Context>.subtitleContext get() = value
private var MutableState<Boolean>.showSubtitleSearch: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.showLocalSubPicker: Boolean
    get() = value
    set(v) { value = v }
private val State<Long>.budgetRefusedAt get() = value
private var MutableState<Boolean>.budgetNoticeShown: Boolean
    get() = value
    set(v) { value = v }

/** Routes the player's "previous channel" action to the live view model while the effect is active. */
private fun livePreviousEffect(playbackSession: PlaybackSession, liveVm: LiveViewModel, scope: DisposableEffectScope): DisposableEffectResult = with(scope) {
    // The callback is cleared on dispose so the session never keeps invoking a view model that has
    // left composition; clearing sets it to null rather than to a no-op.
    playbackSession.setLivePrevious { liveVm.previousChannel() }; onDispose { playbackSession.setLivePrevious(null) }
}

/**
 * Read-only accessors expose no setter, so these values can only change through whatever owns the
 * underlying state.
 */
private val State<Boolean>.liveCanZap get() = value
private val State<Boolean>.liveOnExo get() = value
private val State<ChannelEntity?>.previousLiveChannel get() = value
private val State<Boolean>.catchupActive get() = value
private val State<Boolean>.vodExoActive get() = value
private val State<Boolean>.autoFrameRate
    get() = value
private val State<Boolean>.afrMatchResolution
    get() = value
private val State<Int>.afrPauseSecs get() = value
private val State<Boolean>.afrPrompted get() = value
private val State<Boolean>.directTuneEnabled get() = value
private val State<Boolean>.canRewindLive get() = value
private val State<Boolean>.onLocalCopy get() = value
private val State<Boolean>.timeshifted get() = value
private var MutableState<MainSection>.zapSource: MainSection
    get() = value
    set(v) { value = v }
private val State<List<LiveProgramme>>.timelineProgrammes
    get() = value
private var MutableState<Boolean>.showChannelList: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.showHistoryList: Boolean
    get() = value
    set(v) { value = v }
private val State<Boolean>.multiviewEnabled get() = value
private val State<Boolean>.recordWatchingEnabled
    get() = value
private val State<Boolean>.liveLeftRightRewinds get() = value
