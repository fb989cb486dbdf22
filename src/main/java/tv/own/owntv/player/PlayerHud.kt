/*
 * Draws the full-screen player's overlay with Compose for TV. It collects the engine's flows
 * (playing, position, duration, metadata, seek step, next-up) and keeps the rest of the HUD's
 * state in remembered holders. Keyed LaunchedEffects act as timers: they hide the controls, raise
 * the reconnect notice, submit typed channel numbers and clear feedback text. One preview key
 * handler on the root box runs before the focused children and routes bound shortcut keys, digits,
 * OK, channel keys and the waking key. Zoom, audio and subtitle picks are written under the active
 * profile and the item's pin key, and restorePlaybackPrefs reads them back whenever that key
 * changes.
 */
package tv.own.owntv.player

import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.core.database.dao.PlaybackPrefsDao
import tv.own.owntv.features.live.CatchupManualTimeDialog
import tv.own.owntv.core.live.EpgNowNext
import tv.own.owntv.core.settings.RemoteShortcutPress
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.ui.components.RemoteShortcutEnvironment
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.TimeshiftResumeDialog
import tv.own.owntv.ui.components.displayLabel
import tv.own.owntv.ui.components.formatTimestamp
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.hudInk
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

// This file holds part of the HUD's top-level declarations: timing constants, and the
// composable helpers that turn a stream's codec, resolution and decoder, or a playback
// failure, into the text shown on screen.
private const val TRACK_POLL_MS = 300L
/**
 * Up to 20 reads 300 ms apart, so about 6 s, while an audio or subtitle dialog waits for the
 * engine's track lists; restorePlaybackPrefs reuses the 300 ms interval but has no limit on tries.
 */
private const val TRACK_POLL_TRIES = 20
/**
 * Buffering must last this long without a break before the reconnect notice shows.
 */
private const val RECONNECT_NOTICE_AFTER_MS = 10_000L
/**
 * Measured from a bound key's first key-down event time to its key-up event time.
 */
private const val PLAYER_SHORTCUT_LONG_PRESS_MS = 600L
private const val DIRECT_TUNE_PLAYBACK_WAIT_MS = 8_000L
/**
 * How long a tune result stays on screen; the message flashed after an engine switch is cleared
 * after the same time.
 */
private const val DIRECT_TUNE_FEEDBACK_MS = 1_500L
/**
 * Digits past the fifth are dropped but still consumed, so the number stays within Int range (at
 * most 99999).
 */
private const val MAX_DIRECT_TUNE_DIGITS = 5
/**
 * The pause after the last typed digit before the number is submitted; each new digit restarts it.
 */
const val DIRECT_TUNE_TIMEOUT_MS = 2_000L
/**
 * Playing, with no dialog open, the controls hide this long after the last key-down.
 */
private const val CONTROLS_HIDE_MS = 5_000L
/**
 * In seconds, like liveOffsetSec: each left or right press on the timeshift bar moves the pending
 * position by one minute.
 */
private const val SCRUB_STEP_SEC = 60

/**
 * Joins codec, resolution and a decoder description with the separator resource, dropping the null
 * parts. Example: codec and resolution set and a direct Hardware decoder give four parts: codec,
 * resolution, the hardware label and the direct label.
 */
@Composable
fun MediaSpec.displayText(): String {
    // Null when the spec has no decoder, so listOfNotNull below leaves the decoder part out.
    val decoderText =
        decoder?.let { decoder ->
            when (decoder) {
                is DecoderSpec.Hardware -> {
                    buildList {
                        add(stringResource(R.string.player_decoder_hardware))
                        if (decoder.direct) add(stringResource(R.string.player_decoder_direct))
                    }.joinToString(stringResource(R.string.player_metadata_separator))
                }
                is DecoderSpec.Software -> {
                    buildList {
                        add(stringResource(R.string.player_decoder_software))
                        if (decoder.gpu) add(stringResource(R.string.player_decoder_gpu))
                    }.joinToString(stringResource(R.string.player_metadata_separator))
                }
                is DecoderSpec.Named -> {
                    // The engine name is matched case-insensitively: "MPV" lowercases to "mpv" and
                    // gets the localized mpv label; an unknown name is shown exactly as given.
                    buildList {
                        add(
                            when (decoder.value.lowercase()) {
                                "exoplayer" -> stringResource(R.string.settings_player_exoplayer)
                                "mpv" -> stringResource(R.string.settings_player_mpv)
                                else -> decoder.value
                            },
                        )
                        // The hardware label comes before the direct label when both flags are
                        // set.
                        if (decoder.hardware) add(stringResource(R.string.player_decoder_hardware))
                        if (decoder.direct) add(stringResource(R.string.player_decoder_direct))
                    }.joinToString(stringResource(R.string.player_metadata_separator))
                }
            }
        }
    // decoderText is joined with this same separator, so the whole text reads as one flat list.
    return listOfNotNull(
        codec,
        resolution,
        decoderText,
    ).joinToString(stringResource(R.string.player_metadata_separator))
}

@Composable
private fun PlaybackFailure.displayText(): String {
    // Read so that a configuration change recomposes and re-resolves the text.
    LocalConfiguration.current
    val resources = LocalContext.current.resources
    // Formats a string resource, spreading the argument list as format arguments. Remembered per
    // Resources object, so new Resources give describe a fresh resolver.
    val resolve =
        remember(resources) {
            { resource: Int, args: List<*> ->
                resources.getString(resource, *args.toTypedArray())
            }
        }
    return describe(this, resolve)
}

/**
 * The full-screen player's overlay: title and now/next, the position bar (or, live, the timeshift
 * bar with rewind, forward, jump back and go live), play/pause, the audio, subtitle and zoom
 * dialogs, record now, the error or reconnect notice, and the channel-number box. The controls
 * hide after a while of playing untouched; any key brings them back. Live channels are tuned by
 * typing their number when [onTuneByNumber] is given, and zapped with the channel keys through [onZap].
 * Eight seconds before a VOD item ends, what follows it (the engine's [NavState]) is offered on a card.
 * The subtitle list marks the track named [externalSubtitle], the searched or loaded subtitle shown,
 * as chosen. The zoom, audio and subtitle picked are kept for the channel or title playing (by its pin key), and
 * come back when it plays again. A remote key bound to a shortcut opens the subtitle, audio or zoom dialog or the
 * stream info here; its other actions go to [remoteShortcuts].
 */
@Composable
fun PlayerHud(
    engine: PlaybackEngine,
    isLive: Boolean,
    nowNext: EpgNowNext?,
    buffering: StateFlow<Boolean>,
    error: StateFlow<PlaybackFailure?>,
    zoomMode: MutableStateFlow<ZoomMode>,
    onExo: Boolean,
    onSwitchEngine: () -> Unit,
    liveOffsetSec: Int,
    canRewind: Boolean,
    onRewindLive: () -> Unit,
    onForwardLive: () -> Unit,
    onScrubLive: (Int) -> Unit,
    onJumpBack: ((Int) -> Unit)?,
    onGoToLive: () -> Unit,
    currentJumpOptions: () -> List<Int>,
    currentCatchupWindow: () -> Int,
    timeshiftGaps: () -> List<LongRange>,
    onTuneByNumber: (suspend (Int) -> DirectTuneResult)?,
    onPreviousChannel: (() -> Unit)?,
    recording: Boolean,
    onRecord: (() -> Unit)?,
    timeshiftResume: Boolean,
    onResumeTimeshift: () -> Unit,
    onDismissTimeshiftResume: () -> Unit,
    onSearchSubtitles: (() -> Unit)? = null,
    onLoadSubtitleFile: (() -> Unit)? = null,
    externalSubtitle: String? = null,
    modifier: Modifier = Modifier,
    onZap: ((Int) -> Unit)? = null,
    remoteShortcuts: RemoteShortcutEnvironment = RemoteShortcutEnvironment {},
) {
    // Collection is tied to the lifecycle, so these values stop updating while the screen is below
    // STARTED.
    val isPlaying = engine.isPlaying.collectAsStateWithLifecycle()
    val position = engine.position.collectAsStateWithLifecycle()
    val duration = engine.duration.collectAsStateWithLifecycle()
    val meta by engine.currentMeta.collectAsStateWithLifecycle()
    val seekStepMs by engine.seekStepMs.collectAsStateWithLifecycle()
    val bufferingState = buffering.collectAsStateWithLifecycle()
    val errorState = error.collectAsStateWithLifecycle()
    val nav = engine.nav.collectAsStateWithLifecycle()
    // Which dialog is open; NONE means none. It gates the hide timer, the focus moves, Back and
    // digit entry.
    val dialog = remember { mutableStateOf(HudDialog.NONE) }
    val controlsVisible = remember { mutableStateOf(true) }
    // Bumped on every key-down. Its only use here is as an effect key, so each key restarts the
    // hide countdown.
    val wakeTick = remember { mutableIntStateOf(0) }
    val showInfo = remember { mutableStateOf(false) }
    // The message and counter handed to the engine-switch helpers; each bump of the counter
    // restarts the timer that clears the message.
    val engineMsg = remember { mutableStateOf("") }
    val engineFlash = remember { mutableIntStateOf(0) }
    // When the current buffering began, or null when not buffering. showNotice turns on once it
    // has lasted RECONNECT_NOTICE_AFTER_MS.
    val stalledSinceMs = remember { mutableStateOf<Long?>(null) }
    val showNotice = remember { mutableStateOf(false) }
    val audioTracks = remember { mutableStateOf(emptyList<TrackOption>()) }
    val subTracks = remember { mutableStateOf(emptyList<TrackOption>()) }
    // Pending timeshift position, in seconds behind live, picked with left and right but not yet
    // applied. Null means the bar shows liveOffsetSec.
    val scrubSec = remember { mutableStateOf<Int?>(null) }
    // Typed digits waiting to be tuned.
    val digitBuffer = remember { mutableStateOf("") }
    // The number to tune. It is set by the timeout or by OK, and reset to null after each tune.
    val submissionRequest = remember { mutableStateOf<Int?>(null) }
    // Bumped per accepted digit to restart the submission timer.
    val submissionTick = remember { mutableIntStateOf(0) }
    // True while onTuneByNumber is running; new digits are ignored until it returns.
    val lookupInFlight = remember { mutableStateOf(false) }
    // Shows the typed digits, or the tune result once there is one.
    val tuneOsd = remember { mutableStateOf<TuneOsd?>(null) }
    val tuneOsdTick = remember { mutableIntStateOf(0) }
    // A plain set, not observed state. It holds digit keys whose key-down was consumed, so the
    // matching key-up is consumed too and removed from the set.
    val heldDigitKeys = remember { mutableSetOf<Int>() }
    val rootFocus = remember { FocusRequester() }
    val playFocus = remember { FocusRequester() }
    // Resolved during composition because stringResource cannot be called from the click lambdas
    // that show these messages.
    val switchedToExo = stringResource(R.string.player_hud_switched, stringResource(R.string.settings_player_exoplayer))
    val switchedToMpv = stringResource(R.string.player_hud_switched, stringResource(R.string.settings_player_mpv))
    val resources = LocalResources.current
    val hudScope = rememberCoroutineScope()
    // hasFocus covers the root box and all its descendants, so this stays true while any HUD
    // control holds focus.
    val hudHasFocus = remember { mutableStateOf(false) }
    // Label of the row button focused last. Used to bring focus back when that button leaves
    // composition.
    val lastFocused = remember { mutableStateOf<String?>(null) }
    // The next-up card: due 8 s before the end, once per item.
    val autoNextDismissed = remember(meta) { mutableStateOf(false) }
    // Derived, so the HUD recomposes only when the boolean flips, not on every position tick. The
    // rememberd value is rebuilt when isLive changes.
    val nextCardDue = remember(isLive) { derivedStateOf { msUntilNextCard(isLive, position, duration) <= 0L } }
    val nextUpTitle = remember { derivedStateOf { nav.value.nextTitle } }
    // Shown only when the engine reports a next item, the card is due, and it has not been
    // dismissed for this item.
    val nextCard = nav.value.hasNext && readNextCardDue(nextCardDue) && !readAutoNextDismissed(autoNextDismissed)
    val nextFocus = remember { FocusRequester() }
    val prefs = koinInject<PlaybackPrefsDao>()
    val settings = koinInject<SettingsRepository>()
    // Until settings emit, the list is empty, so no key counts as bound.
    val shortcutBindings = settings.remoteShortcutBindings.collectAsStateWithLifecycle(emptyList())
    // The bound key being held (0 for none) and the event time of its first key-down.
    val shortcutKeyCode = remember { mutableIntStateOf(0) }
    val shortcutPressedAt = remember { mutableStateOf(0L) }
    // A zoom, audio or subtitle pick is kept for the channel or title playing; what was kept comes back when it plays again.
    val savePref: (suspend PlaybackPrefsDao.(Long, String) -> Unit) -> Unit = { write ->
        meta.pinKey?.let { key -> hudScope.launch { prefs.write(settings.activeProfileIdNow(), key) } }
    }
    val player = koinInject<OwnTVPlayer>()
    // Restarted whenever the engine or pin key changes; the previous item's restore, including its
    // wait for tracks, is cancelled.
    LaunchedEffect(engine, meta.pinKey) { restorePlaybackPrefs(engine, meta.pinKey, zoomMode, prefs, settings) { player.lookupOriginalLanguage(it) } }

    // Untouched controls hide while playing; a dialog or a pause keeps them up.
    LaunchedEffect(readWakeTick(wakeTick), readControlsVisible(controlsVisible), readDialog(dialog), readIsPlaying(isPlaying)) {
        // Changing visibility, dialog or play state cancels the pending delay. Example: playing
        // with no dialog, a key at 0 s would hide the controls at 5 s, but another key at 3 s
        // moves that to 8 s.
        if (readControlsVisible(controlsVisible) && readDialog(dialog) == HudDialog.NONE && readIsPlaying(isPlaying)) {
            delay(CONTROLS_HIDE_MS)
            writeControlsVisible(controlsVisible, false)
        }
    }
    // Focus goes to play/pause when the controls show or a dialog closes (a popup it opened too, once that closes),
    // else to the next-up card or the overlay itself so keys still reach it; so too when the card goes with its focused button.
    LaunchedEffect(readControlsVisible(controlsVisible), readDialog(dialog) == HudDialog.NONE, nextCard) {
        // While a dialog is open, the dialog's list takes focus itself (HudList).
        if (readDialog(dialog) != HudDialog.NONE) return@LaunchedEffect
        // requestFocus throws when its requester is not attached, such as the card's before it is
        // composed, so each call is wrapped.
        runCatching { if (readControlsVisible(controlsVisible)) playFocus.requestFocus() else if (nextCard) nextFocus.requestFocus() else rootFocus.requestFocus() }
    }
    // Buffering that lasts is shown as a reconnect.
    LaunchedEffect(readBuffering(bufferingState)) {
        // Keyed on the flag, so buffering ending cancels the delay and clears the notice. Example:
        // buffering for 12 s shows the notice from 10 s to 12 s.
        stalledSinceMs.value = if (readBuffering(bufferingState)) System.currentTimeMillis() else null
        showNotice.value = false
        if (readStalledSinceMs(stalledSinceMs) != null) {
            delay(RECONNECT_NOTICE_AFTER_MS)
            showNotice.value = true
        }
    }
    // The track lists are read from the engine when their dialog opens, again while it has none yet.
    LaunchedEffect(readDialog(dialog)) {
        // Only the audio and subtitle dialogs read tracks; other changes of dialog do nothing.
        if (readDialog(dialog) != HudDialog.AUDIO && readDialog(dialog) != HudDialog.SUBS) return@LaunchedEffect
        // Stops at the first read where either list has entries. After 20 empty reads the lists
        // stay empty.
        repeat(TRACK_POLL_TRIES) {
            writeAudioTracks(audioTracks, engine.tracks(TrackLabelKind.AUDIO))
            writeSubTracks(subTracks, engine.tracks(TrackLabelKind.SUBTITLE))
            if (readAudioTracks(audioTracks).isNotEmpty() || readSubTracks(subTracks).isNotEmpty()) return@LaunchedEffect
            delay(TRACK_POLL_MS)
        }
    }
    // Rebuilt when the engine or showInfo changes. showInfoEffect receives the effect scope so it
    // can return the dispose result.
    DisposableEffect(engine, readShowInfo(showInfo)) { showInfoEffect(engine, showInfo, this) }
    // Typed digits are tuned once the typing pauses, or at once on OK.
    LaunchedEffect(readSubmissionTick(submissionTick)) {
        // A new digit restarts this delay. Example: "1" at 0 s and "2" at 1 s submit 12 at 3 s;
        // "007" submits 7.
        if (readDigitBuffer(digitBuffer).isEmpty()) return@LaunchedEffect
        delay(DIRECT_TUNE_TIMEOUT_MS)
        writeSubmissionRequest(submissionRequest, readDigitBuffer(digitBuffer).toIntOrNull())
    }
    LaunchedEffect(readSubmissionRequest(submissionRequest)) {
        val number = readSubmissionRequest(submissionRequest) ?: return@LaunchedEffect
        val tune = onTuneByNumber ?: return@LaunchedEffect
        // The buffer is cleared before tune suspends; lookupInFlight keeps digits typed meanwhile
        // from starting a new number.
        writeDigitBuffer(digitBuffer, "")
        writeLookupInFlight(lookupInFlight, true)
        val result = tune(number)
        writeLookupInFlight(lookupInFlight, false)
        // Reset so that tuning the same number again changes the effect key and starts the effect
        // again.
        writeSubmissionRequest(submissionRequest, null)
        writeTuneOsd(tuneOsd, TuneOsd(number.toString(), result))
        // Bumped so the clear timer restarts even when the new result equals the last one.
        writeTuneOsdTick(tuneOsdTick, readTuneOsdTick(tuneOsdTick) + 1)
    }
    LaunchedEffect(readTuneOsdTick(tuneOsdTick)) {
        // Only a result is timed out; an OSD still showing typed digits stays.
        if (readTuneOsd(tuneOsd)?.result == null) return@LaunchedEffect
        delay(DIRECT_TUNE_FEEDBACK_MS)
        writeTuneOsd(tuneOsd, null)
    }
    // Back closes a dialog or the stream info, or drops typed digits, before it leaves the player.
    BackHandler(enabled = readDialog(dialog) != HudDialog.NONE || readShowInfo(showInfo) || readDigitBuffer(digitBuffer).isNotEmpty()) {
        // Back closes one layer per press in this order: the open dialog, then the stream info,
        // then the typed digits.
        if (readDialog(dialog) != HudDialog.NONE) writeDialog(dialog, HudDialog.NONE)
        else if (readShowInfo(showInfo)) writeShowInfo(showInfo, false)
        else clearDigitInput(heldDigitKeys, digitBuffer, submissionRequest, tuneOsd, submissionTick, tuneOsdTick)
    }

    Box(
        modifier.fillMaxSize()
            .onPreviewKeyEvent { e ->
                val code = e.nativeKeyEvent.keyCode
                // A bound key acts on its release: held past the long-press time, its long binding, else its short one.
                val bound = shortcutBindings.value.filter { it.keyCode == code }
                if (bound.isNotEmpty()) {
                    // Auto-repeated key-downs find the code already recorded and are ignored, so
                    // the press time stays that of the first key-down.
                    if (e.type == KeyEventType.KeyDown && readShortcutKeyCode(shortcutKeyCode) != code) {
                        writeShortcutKeyCode(shortcutKeyCode, code)
                        writeShortcutPressedAt(shortcutPressedAt, e.nativeKeyEvent.eventTime)
                    } else if (e.type == KeyEventType.KeyUp && readShortcutKeyCode(shortcutKeyCode) == code) {
                        writeShortcutKeyCode(shortcutKeyCode, 0)
                        // Example: down at 1000 ms and up at 1700 ms is 700 ≥ 600, so the long
                        // binding runs; up at 1400 ms runs the short one. If no binding of that
                        // kind exists, nothing runs.
                        val long = e.nativeKeyEvent.eventTime - readShortcutPressedAt(shortcutPressedAt) >= PLAYER_SHORTCUT_LONG_PRESS_MS
                        bound.firstOrNull { it.press == if (long) RemoteShortcutPress.LONG else RemoteShortcutPress.SHORT }
                            ?.let { handleRemoteShortcut(remoteShortcuts, controlsVisible, dialog, showInfo, it.action) }
                    }
                    // Every event of a bound key is consumed, so no other handler or child sees
                    // it.
                    return@onPreviewKeyEvent true
                }
                // A key-up is consumed only for a digit whose key-down was consumed; remove
                // returns true and forgets it. Every other key-up passes on.
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent code in heldDigitKeys && heldDigitKeys.remove(code)
                // Every key-down counts as activity and restarts the hide timer, even when a later
                // branch consumes the key.
                writeWakeTick(wakeTick, readWakeTick(wakeTick) + 1)
                // KEYCODE_0 to KEYCODE_9 are consecutive, so only digit keys land in 0..9.
                val digit = code - AndroidKeyEvent.KEYCODE_0
                when {
                    // With a dialog open, digits pass to the dialog. A full buffer or a running
                    // lookup still consumes the digit but drops it.
                    onTuneByNumber != null && digit in 0..9 && readDialog(dialog) == HudDialog.NONE -> {
                        heldDigitKeys.add(code)
                        if (readDigitBuffer(digitBuffer).length < MAX_DIRECT_TUNE_DIGITS && !readLookupInFlight(lookupInFlight)) {
                            writeDigitBuffer(digitBuffer, readDigitBuffer(digitBuffer) + digit)
                            writeTuneOsd(tuneOsd, TuneOsd(readDigitBuffer(digitBuffer)))
                            writeSubmissionTick(submissionTick, readSubmissionTick(submissionTick) + 1)
                        }
                        true
                    }
                    // OK with digits pending submits them at once instead of waiting for the
                    // timeout.
                    readDigitBuffer(digitBuffer).isNotEmpty() &&
                        (code == AndroidKeyEvent.KEYCODE_DPAD_CENTER || code == AndroidKeyEvent.KEYCODE_ENTER) -> {
                        writeSubmissionRequest(submissionRequest, readDigitBuffer(digitBuffer).toIntOrNull())
                        true
                    }
                    // Channel up zaps +1 and channel down -1, whether or not the controls are
                    // shown.
                    onZap != null && (code == AndroidKeyEvent.KEYCODE_CHANNEL_UP || code == AndroidKeyEvent.KEYCODE_CHANNEL_DOWN) -> {
                        onZap(if (code == AndroidKeyEvent.KEYCODE_CHANNEL_UP) 1 else -1)
                        true
                    }
                    // The first key only brings the controls back (the next-up card takes it as it is).
                    !readControlsVisible(controlsVisible) && !nextCard && code != AndroidKeyEvent.KEYCODE_BACK -> {
                        writeControlsVisible(controlsVisible, true)
                        true
                    }
                    else -> false
                }
            }
            .onFocusChanged { hudHasFocus.value = it.hasFocus }
            .focusRequester(rootFocus)
            .focusable(),
    ) {
        // With the controls hidden, only notices, stream info, dialogs, the tune box and the
        // next-up card are drawn.
        if (readControlsVisible(controlsVisible)) {
            Column(Modifier.align(Alignment.TopStart).padding(32.dp).widthIn(max = 900.dp)) {
                Text(meta.title ?: "", color = hudInk, style = stageText(30, 700), maxLines = 1)
                nowNext?.now?.let { Text(it.title, color = StageColors.Text, style = stageText(20, 500), maxLines = 1) }
                nowNext?.next?.let { Text(stringResource(R.string.player_hud_next, it.title), color = StageColors.Muted, style = stageText(18, 400), maxLines = 1) }
            }
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(32.dp).stageGlass(16.dp, true).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (isLive) {
                    if (canRewind) {
                        // Kept at least 1 to avoid dividing by zero. Example: window 3600 and
                        // shown 900 give fraction 0.75 and a label for 900 000 ms behind live.
                        val window = currentCatchupWindow().coerceAtLeast(1)
                        val shown = scrubSec.value ?: liveOffsetSec
                        HudBar(
                            fraction = 1f - shown.toFloat() / window,
                            gaps = timeshiftGaps().map { it.first.toFloat() / window to it.last.toFloat() / window },
                            label = if (shown == 0) stringResource(R.string.player_live)
                            else stringResource(R.string.player_hud_behind_live, formatTimestamp(resources, shown * 1000L)),
                            onStep = { dir -> scrubSec.value = ((scrubSec.value ?: liveOffsetSec) - dir * SCRUB_STEP_SEC).coerceIn(0, window) },
                            onClick = { scrubSec.value?.let(onScrubLive); scrubSec.value = null },
                        )
                    }
                } else if (readDuration(duration) > 0L) {
                    HudBar(
                        fraction = position.value.toFloat() / readDuration(duration),
                        gaps = emptyList(),
                        label = stringResource(R.string.player_time_progress, formatTimestamp(resources, position.value), formatTimestamp(resources, readDuration(duration))),
                        onStep = { dir -> engine.seekBy(dir * seekStepMs) },
                        onClick = {},
                    )
                }
                // A button that goes while focused (Go live back at the live edge, Record once it records) leaves focus
                // nowhere: it comes back to play/pause, not to the rail behind the player.
                val rowButton: @Composable (String, Modifier, () -> Unit) -> Unit = { label, m, onClick ->
                    DisposableEffect(label) {
                        // Runs when the button leaves composition. Launched, so the focus check
                        // happens after the removal. Focus moves to play/pause only if this button
                        // was the last focused and the HUD has lost focus.
                        onDispose { if (lastFocused.value == label) hudScope.launch { if (!hudHasFocus.value) runCatching { playFocus.requestFocus() } } }
                    }
                    HudButton(label, m.onFocusChanged { if (it.isFocused) lastFocused.value = label }, onClick = onClick)
                }
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    rowButton(stringResource(R.string.player_hud_play_pause), Modifier.focusRequester(playFocus)) { engine.togglePlayPause() }
                    if (isLive && canRewind) {
                        rowButton(stringResource(R.string.player_hud_rewind), Modifier) { onRewindLive() }
                        rowButton(stringResource(R.string.player_hud_forward), Modifier) { onForwardLive() }
                        // At most the first three jump-back options get a button.
                        currentJumpOptions().take(3).forEach { minutes ->
                            rowButton(stringResource(R.string.player_hud_jump_back, minutes), Modifier) { dismissJumpBack(onJumpBack, dialog, minutes) }
                        }
                        rowButton(stringResource(R.string.content_catchup_jump_exact), Modifier) { writeDialog(dialog, HudDialog.CATCHUP_TIME) }
                        // Shown only while behind live; at the live edge it goes away.
                        if (liveOffsetSec > 0) rowButton(stringResource(R.string.player_go_live), Modifier) { onGoToLive() }
                    }
                    onPreviousChannel?.let { rowButton(stringResource(R.string.player_hud_previous_channel), Modifier) { it() } }
                    rowButton(stringResource(R.string.player_hud_audio), Modifier) { writeDialog(dialog, HudDialog.AUDIO) }
                    rowButton(stringResource(R.string.player_hud_subtitles), Modifier) { writeDialog(dialog, HudDialog.SUBS) }
                    rowButton(stringResource(R.string.player_hud_zoom), Modifier) { writeDialog(dialog, HudDialog.ZOOM) }
                    rowButton(stringResource(R.string.player_stream_info), Modifier) { writeShowInfo(showInfo, !readShowInfo(showInfo)) }
                    rowButton(stringResource(R.string.player_hud_switch_engine), Modifier) {
                        if (isLive) switchEngineOnCompat(!onExo, switchedToExo, switchedToMpv, onSwitchEngine, engineMsg, engineFlash)
                        else switchEngineOnVod(onExo, switchedToMpv, switchedToExo, onSwitchEngine, engineMsg, engineFlash)
                    }
                    // While recording, a label takes the record button's place.
                    if (recording) Text(stringResource(R.string.player_hud_recording), color = stageAccent.accent, style = stageText(20, 700))
                    else onRecord?.let { rowButton(stringResource(R.string.recording_record), Modifier) { it() } }
                }
            }
        }
        if (readShowInfo(showInfo)) StreamInfoOverlay(engine, Modifier.align(Alignment.TopEnd).padding(32.dp))
        // The failure, else a reconnect that takes long, else a flashed engine message.
        val notice = readError(errorState)?.displayText()
            ?: stringResource(R.string.player_hud_reconnecting).takeIf { readShowNotice(showNotice) }
        notice?.let { HudNotice(it, Modifier.align(Alignment.Center)) }
        // Keyed on the flash counter, so each engine switch restarts the clear after
        // DIRECT_TUNE_FEEDBACK_MS.
        LaunchedEffect(readEngineFlash(engineFlash)) { delay(DIRECT_TUNE_FEEDBACK_MS); writeEngineMsg(engineMsg, "") }
        readEngineMsg(engineMsg).takeIf { it.isNotEmpty() }?.let { HudNotice(it, Modifier.align(Alignment.TopCenter).padding(top = 32.dp)) }
        readTuneOsd(tuneOsd)?.let { osd ->
            val text = when (val r = osd.result) {
                null -> osd.digits
                is DirectTuneResult.Tuned -> "${r.info.number} ${r.info.name}"
                is DirectTuneResult.NotFound -> stringResource(R.string.player_hud_no_channel, r.number)
            }
            HudNotice(text, Modifier.align(Alignment.TopEnd).padding(32.dp))
        }
        when (readDialog(dialog)) {
            // Picking a track selects it and saves its language for the playing item.
            HudDialog.AUDIO -> HudList(
                readAudioTracks(audioTracks).map { it.displayLabel() to { engine.selectTrack(TrackLabelKind.AUDIO, it); savePref { p, k -> setAudioLang(p, k, it.lang) } } },
                dialog,
            )
            HudDialog.SUBS -> HudList(
                listOf(stringResource(R.string.common_off) to { engine.selectTrack(TrackLabelKind.SUBTITLE, null); savePref { p, k -> setSubtitleLang(p, k, null) } }) +
                    readSubTracks(subTracks).filter { it.label != externalSubtitle }.map {
                        it.displayLabel() to { engine.selectTrack(TrackLabelKind.SUBTITLE, it); savePref { p, k -> setSubtitleLang(p, k, it.lang) } }
                    } +
                    listOfNotNull(
                        // The shown external subtitle by its name, whether or not the engine lists its track yet.
                        externalSubtitle?.let { name ->
                            name to { readSubTracks(subTracks).firstOrNull { it.label == name }?.let { engine.selectTrack(TrackLabelKind.SUBTITLE, it) } ?: Unit }
                        },
                        onSearchSubtitles?.let { stringResource(R.string.player_subtitles_search_title) to it },
                        onLoadSubtitleFile?.let { stringResource(R.string.settings_choose_local_file) to it },
                    ),
                dialog,
                chosen = externalSubtitle,
            )
            HudDialog.ZOOM -> HudList(
                ZoomMode.entries.map { stringResource(it.labelRes) to { zoomMode.value = it; savePref { p, k -> setZoom(p, k, it.name) } } }, dialog,
                chosen = stringResource(zoomMode.collectAsStateWithLifecycle().value.labelRes),
            )
            // Picking a time closes the dialog first, then scrubs; dismissing only closes it.
            HudDialog.CATCHUP_TIME -> CatchupManualTimeDialog(currentCatchupWindow(), onPick = { writeDialog(dialog, HudDialog.NONE); onScrubLive(it) }, onDismiss = { writeDialog(dialog, HudDialog.NONE) })
            HudDialog.NONE -> Unit
        }
        if (nextCard) {
            Column(
                Modifier.align(Alignment.TopEnd).padding(32.dp).widthIn(max = 420.dp).stageGlass(16.dp, true).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(stringResource(R.string.player_hud_next, readNextUpTitle(nextUpTitle)), color = hudInk, style = stageText(20, 600), maxLines = 2)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    HudButton(stringResource(R.string.content_action_next_episode), Modifier.focusRequester(nextFocus)) { playNextAndDismiss(engine, autoNextDismissed) }
                    HudButton(stringResource(R.string.common_cancel)) { cancelAutoNextAndDismiss(engine, autoNextDismissed) }
                }
            }
            // Keyed on Unit inside the if, so it asks for focus each time the card enters
            // composition.
            LaunchedEffect(Unit) { runCatching { nextFocus.requestFocus() } }
        }
        // The timeshift resume dialog is drawn last, above every other HUD element.
        if (timeshiftResume) TimeshiftResumeDialog(onResume = onResumeTimeshift, onGoLive = onDismissTimeshiftResume)
    }
}

/** A progress bar with its label; left and right step it, OK takes the step. */
@Composable
private fun HudBar(fraction: Float, gaps: List<Pair<Float, Float>>, label: String, onStep: (Int) -> Unit, onClick: () -> Unit) {
    // Left and right are consumed on both key-down and key-up, so focus never leaves the bar
    // sideways. Only key-downs step, and auto-repeat steps again.
    StageSurface(
        onClick = onClick,
        radius = 8.dp,
        modifier = Modifier.fillMaxWidth().onKeyEvent { e ->
            val dir = when (e.nativeKeyEvent.keyCode) {
                AndroidKeyEvent.KEYCODE_DPAD_LEFT -> -1
                AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> 1
                else -> 0
            }
            if (dir != 0 && e.type == KeyEventType.KeyDown) onStep(dir)
            dir != 0
        },
    ) {
        Column(Modifier.padding(8.dp)) {
            Text(label, color = hudInk, style = stageText(18, 600))
            val accent = stageAccent.accent
            val gapColor = StageColors.Muted
            Box(
                Modifier.fillMaxWidth().height(6.dp).background(hudInk.copy(alpha = 0.2f)).drawBehind {
                    // The fill is clamped to the bar. Gaps are drawn over it in the muted color
                    // and are not clamped.
                    drawRect(accent, size = Size(size.width * fraction.coerceIn(0f, 1f), size.height))
                    gaps.forEach { (from, to) -> drawRect(gapColor, Offset(size.width * from, 0f), Size(size.width * (to - from), size.height)) }
                },
            )
        }
    }
}

/** A HUD button; a [chosen] one carries a check before its [label]. */
@Composable
private fun HudButton(label: String, modifier: Modifier = Modifier, chosen: Boolean = false, onClick: () -> Unit) {
    StageSurface(onClick = onClick, radius = 10.dp, modifier = modifier) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (chosen) OwnTVIcon(OwnTVIcon.CHECK, stageAccent.accent, Modifier.size(18.dp))
            Text(label, color = StageColors.Text, style = stageText(18, 600))
        }
    }
}

@Composable
private fun HudNotice(text: String, modifier: Modifier) {
    // Shared by the failure, reconnect, engine-switch and tune notices; each caller chooses the
    // position.
    Text(text, modifier.stageGlass(12.dp, true).padding(horizontal = 18.dp, vertical = 10.dp), color = hudInk, style = stageText(22, 600))
}

/** A dialog's choices over the right of the video; picking one closes it. The [chosen] one is marked and takes focus first. */
@Composable
private fun HudList(options: List<Pair<String, () -> Unit>>, dialog: androidx.compose.runtime.MutableState<HudDialog>, chosen: String? = null) {
    val first = remember { FocusRequester() }
    // The chosen option's index, or 0 when no label matches, since indexOfFirst gives -1. Example:
    // a chosen label at index 2 gets focus at index 2.
    val focused = options.indexOfFirst { it.first == chosen }.coerceAtLeast(0)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
        Column(Modifier.padding(32.dp).widthIn(min = 280.dp, max = 420.dp).stageGlass(16.dp, true).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            options.forEachIndexed { i, (label, pick) ->
                HudButton(label, if (i == focused) Modifier.fillMaxWidth().focusRequester(first) else Modifier.fillMaxWidth(), chosen = label == chosen) {
                    // The dialog is marked closed before pick runs, so a pick that changes HUD
                    // state does so with no dialog open.
                    writeDialog(dialog, HudDialog.NONE)
                    pick()
                }
            }
        }
    }
    // Keyed on the option count, so a list that grows (Off alone, then Off plus tracks) asks for
    // focus again. An empty list has no attached requester; runCatching absorbs the throw.
    LaunchedEffect(options.size) { runCatching { first.requestFocus() } }
}

/**
 * Brings back what was picked for the item [key] (a channel or title): its zoom, else the default zoom; and, once
 * [engine] lists its tracks, its audio and subtitle languages, else the preferred ones; with no audio language
 * preferred, a title's [originalLanguage].
 */
private suspend fun restorePlaybackPrefs(
    engine: PlaybackEngine,
    key: String?,
    zoomMode: MutableStateFlow<ZoomMode>,
    prefs: PlaybackPrefsDao,
    settings: SettingsRepository,
    originalLanguage: suspend (String) -> String?,
) {
    // Without a key there are no saved values, so only the defaults apply.
    val saved = key?.let { prefs.get(settings.activeProfileIdNow(), it) }
    val zoom = saved?.zoomMode ?: settings.defaultZoom.first()
    // An unknown or stale zoom name falls back to FIT.
    zoomMode.value = ZoomMode.entries.firstOrNull { it.name == zoom } ?: ZoomMode.FIT
    // Audio falls back from the saved language to the preferred one (an empty preference counts as
    // none), then to the original language looked up by key. Subtitles have no third fallback.
    val audio = saved?.audioLang ?: settings.preferredAudioLang.first().ifEmpty { null } ?: key?.let { originalLanguage(it) }
    val subtitle = saved?.subtitleLang ?: settings.preferredSubLang.first().ifEmpty { null }
    // With nothing to select, the function returns without waiting for tracks.
    if (audio == null && subtitle == null) return
    // Waits with no limit until either list has entries. It ends only through cancellation of the
    // calling effect.
    while (engine.tracks(TrackLabelKind.AUDIO).isEmpty() && engine.tracks(TrackLabelKind.SUBTITLE).isEmpty()) delay(TRACK_POLL_MS)
    for ((kind, lang) in listOf(TrackLabelKind.AUDIO to audio, TrackLabelKind.SUBTITLE to subtitle)) {
        // Compares only the part before '-': a track "en-US" matches a wanted "en". The match is
        // case-sensitive. A track with no language never matches, and the first match wins.
        engine.tracks(kind).firstOrNull { lang != null && it.lang?.substringBefore('-') == lang.substringBefore('-') }
            ?.let { engine.selectTrack(kind, it) }
    }
}
