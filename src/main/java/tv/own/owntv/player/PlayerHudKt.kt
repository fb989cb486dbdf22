/*
 * Reads and writes the player HUD's Compose state holders and runs small HUD actions built from
 * those writes. The caller owns every State, MutableState and MutableIntState and passes it in, so
 * these functions keep no state of their own. Reading through a holder inside composition or a
 * snapshot observer subscribes that reader to later changes. The action helpers follow a common
 * order: they update HUD state first, then call into PlaybackEngine or a callback. Several of them
 * signal an event by adding 1 to an integer counter rather than storing a flag. The counter
 * changes on every event, even when the message text stays the same.
 */
package tv.own.owntv.player

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.own.owntv.core.settings.RemoteShortcutAction
import tv.own.owntv.ui.components.RemoteShortcutEnvironment
import tv.own.owntv.ui.components.formatTimestamp

/**
 * Each plain reader returns the holder's current snapshot value without caching it, so two calls
 * can disagree if the state is written between them.
 */
internal fun readIsPlaying(isPlaying: State<Boolean>): Boolean {
    return isPlaying.value
}

internal fun readDuration(duration: State<Long>): Long {
    return duration.value
}

internal fun readBuffering(buffering: State<Boolean>): Boolean {
    return buffering.value
}

internal fun readError(error: State<PlaybackFailure?>): PlaybackFailure? {
    return error.value
}

private fun readErrorInfo(errorInfo: State<ErrorInfo?>): ErrorInfo? {
    return errorInfo.value
}

private fun readProviderBackOff(providerBackOff: State<ProviderBackOff?>): ProviderBackOff? {
    return providerBackOff.value
}

internal fun readStalledSinceMs(stalledSinceMs: State<Long?>): Long? {
    return stalledSinceMs.value
}

private fun readNav(nav: State<NavState>): NavState {
    return nav.value
}

private fun readVolume(volume: State<Int>): Int {
    return volume.value
}

private fun readVideoRes(videoRes: State<String>): String {
    return videoRes.value
}

private fun readStreamChips(streamChips: State<List<String>>): List<String> {
    return streamChips.value
}

private fun readEngineChip(engineChip: State<String>): String {
    return engineChip.value
}

private fun readAudioCount(audioCount: State<Int>): Int {
    return audioCount.value
}

private fun readAudioDelayMs(audioDelayMs: State<Int>): Int {
    return audioDelayMs.value
}

private fun readAudioDelayRemembered(audioDelayRemembered: State<Boolean>): Boolean {
    return audioDelayRemembered.value
}

private fun readSubCount(subCount: State<Int>): Int {
    return subCount.value
}

private fun readZoomMode(zoomMode: State<ZoomMode>): ZoomMode {
    return zoomMode.value
}

private fun readSpeed(speed: State<Double>): Double {
    return speed.value
}

internal fun readNextUpTitle(nextUpTitle: State<String>): String {
    return nextUpTitle.value
}

private fun readStopsAtItemEnd(stopsAtItemEnd: State<Boolean>): Boolean {
    return stopsAtItemEnd.value
}

/**
 * The same holder is also written by the shortcut and dialog-closing helpers below, so it is the
 * single source for which HUD dialog is shown.
 */
internal fun readDialog(dialog: MutableState<HudDialog>): HudDialog {
    return dialog.value
}

internal fun writeDialog(dialog: MutableState<HudDialog>, value: HudDialog) {
    dialog.value = value
}

private fun readFocusSeekOnShow(focusSeekOnShow: MutableState<Boolean>): Boolean {
    return focusSeekOnShow.value
}

private fun writeFocusSeekOnShow(focusSeekOnShow: MutableState<Boolean>, value: Boolean) {
    focusSeekOnShow.value = value
}

internal fun readAutoNextDismissed(autoNextDismissed: MutableState<Boolean>): Boolean {
    return autoNextDismissed.value
}

private fun writeAutoNextDismissed(autoNextDismissed: MutableState<Boolean>, value: Boolean) {
    autoNextDismissed.value = value
}

// Milliseconds left until 8 s before the end of a VOD item; never due for live streams or unknown durations.
internal fun msUntilNextCard(isLive: Boolean, position: State<Long>, duration: State<Long>): Long {
    // Example: with duration 60000 and position 50000 the result is 60000 - 8000 - 50000 = 2000.
    // At position 55000 the result is -3000, so callers see a negative value once the threshold
    // has passed. Long.MAX_VALUE serves as the never-due value, so comparing it against a
    // non-negative delay never fires.
    return if (!isLive && readDuration(duration) > 0L) readDuration(duration) - 8000L - position.value else Long.MAX_VALUE
}

internal fun readNextCardDue(nextCardDue: State<Boolean>): Boolean {
    return nextCardDue.value
}

internal fun readControlsVisible(controlsVisible: MutableState<Boolean>): Boolean {
    return controlsVisible.value
}

internal fun writeControlsVisible(controlsVisible: MutableState<Boolean>, value: Boolean) {
    controlsVisible.value = value
}

internal fun readShowInfo(showInfo: MutableState<Boolean>): Boolean {
    return showInfo.value
}

internal fun writeShowInfo(showInfo: MutableState<Boolean>, value: Boolean) {
    showInfo.value = value
}

/**
 * Integer counters like this are only ever bumped by one in this file, so their absolute value
 * carries no meaning; a change is the signal.
 */
internal fun readWakeTick(wakeTick: MutableIntState): Int {
    return wakeTick.intValue
}

internal fun writeWakeTick(wakeTick: MutableIntState, value: Int) {
    wakeTick.intValue = value
}

private fun readChannelFlash(channelFlash: MutableIntState): Int {
    return channelFlash.intValue
}

private fun writeChannelFlash(channelFlash: MutableIntState, value: Int) {
    channelFlash.intValue = value
}

private fun readShowFlash(showFlash: MutableState<Boolean>): Boolean {
    return showFlash.value
}

private fun writeShowFlash(showFlash: MutableState<Boolean>, value: Boolean) {
    showFlash.value = value
}

internal fun readEngineMsg(engineMsg: MutableState<String>): String {
    return engineMsg.value
}

internal fun writeEngineMsg(engineMsg: MutableState<String>, value: String) {
    engineMsg.value = value
}

internal fun readEngineFlash(engineFlash: MutableIntState): Int {
    return engineFlash.intValue
}

private fun writeEngineFlash(engineFlash: MutableIntState, value: Int) {
    engineFlash.intValue = value
}

private fun readSmoothnessHint(smoothnessHint: State<Boolean>): Boolean {
    return smoothnessHint.value
}

/**
 * A compatMode of true picks switchedToExo, while false and null both pick switchedToMpv. The
 * message and the counter are written before onSwitch runs, so the notice is already queued when
 * the engine changes. Example: engineFlash 3 becomes 4. Int addition wraps past Int.MAX_VALUE,
 * which still yields a different value.
 */
internal fun switchEngineOnCompat(compatMode: Boolean?, switchedToExo: String, switchedToMpv: String, onSwitch: () -> Unit, engineMsg: MutableState<String>, engineFlash: MutableIntState) {
    writeEngineMsg(engineMsg, if (compatMode == true) switchedToExo else switchedToMpv)
    writeEngineFlash(engineFlash, readEngineFlash(engineFlash) + 1)
    onSwitch()
}

/**
 * This mirrors switchEngineOnCompat with the choice inverted. A vodOnExo of true shows
 * switchedToMpv, while false or null shows switchedToExo. Then the flash counter is bumped and
 * onSwitch is invoked.
 */
internal fun switchEngineOnVod(vodOnExo: Boolean?, switchedToMpv: String, switchedToExo: String, onSwitch: () -> Unit, engineMsg: MutableState<String>, engineFlash: MutableIntState) {
    writeEngineMsg(engineMsg, if (vodOnExo == true) switchedToMpv else switchedToExo)
    writeEngineFlash(engineFlash, readEngineFlash(engineFlash) + 1)
    onSwitch()
}

internal fun readDigitBuffer(digitBuffer: MutableState<String>): String {
    return digitBuffer.value
}

internal fun writeDigitBuffer(digitBuffer: MutableState<String>, value: String) {
    digitBuffer.value = value
}

/**
 * A null here means no channel submission is pending, because clearDigitInput writes null to drop
 * one.
 */
internal fun readSubmissionRequest(submissionRequest: MutableState<Int?>): Int? {
    return submissionRequest.value
}

internal fun writeSubmissionRequest(submissionRequest: MutableState<Int?>, value: Int?) {
    submissionRequest.value = value
}

internal fun readSubmissionTick(submissionTick: MutableIntState): Int {
    return submissionTick.intValue
}

internal fun writeSubmissionTick(submissionTick: MutableIntState, value: Int) {
    submissionTick.intValue = value
}

internal fun readLookupInFlight(lookupInFlight: MutableState<Boolean>): Boolean {
    return lookupInFlight.value
}

internal fun writeLookupInFlight(lookupInFlight: MutableState<Boolean>, value: Boolean) {
    lookupInFlight.value = value
}

internal fun readTuneOsd(tuneOsd: MutableState<TuneOsd?>): TuneOsd? {
    return tuneOsd.value
}

internal fun writeTuneOsd(tuneOsd: MutableState<TuneOsd?>, value: TuneOsd?) {
    tuneOsd.value = value
}

internal fun readTuneOsdTick(tuneOsdTick: MutableIntState): Int {
    return tuneOsdTick.intValue
}

internal fun writeTuneOsdTick(tuneOsdTick: MutableIntState, value: Int) {
    tuneOsdTick.intValue = value
}

// Drops any pending channel-number entry and bumps the ticks so running timers restart.
internal fun clearDigitInput(heldDigitKeys: MutableSet<Int>, digitBuffer: MutableState<String>, submissionRequest: MutableState<Int?>, tuneOsd: MutableState<TuneOsd?>, submissionTick: MutableIntState, tuneOsdTick: MutableIntState) {
    writeDigitBuffer(digitBuffer, "")
    writeSubmissionRequest(submissionRequest, null)
    writeTuneOsd(tuneOsd, null)
    // The set belongs to the caller and is emptied in place, so every holder of that reference
    // sees it empty.
    heldDigitKeys.clear()
    // Both ticks advance even when nothing was pending, so clearing twice still produces two
    // distinct changes.
    writeSubmissionTick(submissionTick, readSubmissionTick(submissionTick) + 1)
    writeTuneOsdTick(tuneOsdTick, readTuneOsdTick(tuneOsdTick) + 1)
}

/**
 * This is written as a DisposableEffect body. Chips are refreshed only when the info panel is
 * shown, and then bitrate tracking is set to match showInfo. The dispose callback turns tracking
 * off unconditionally, so leaving composition or re-running the effect disables it until the next
 * run enables it again.
 */
internal fun showInfoEffect(engine: PlaybackEngine, showInfo: MutableState<Boolean>, scope: DisposableEffectScope): DisposableEffectResult {
    if (readShowInfo(showInfo)) {
        engine.refreshStreamChips()
    }
    engine.setBitrateTrackingEnabled(readShowInfo(showInfo))
    return scope.onDispose {
        engine.setBitrateTrackingEnabled(false)
    }
}

internal fun readShortcutKeyCode(shortcutKeyCode: MutableIntState): Int {
    return shortcutKeyCode.intValue
}

internal fun writeShortcutKeyCode(shortcutKeyCode: MutableIntState, value: Int) {
    shortcutKeyCode.intValue = value
}

internal fun readShortcutPressedAt(shortcutPressedAt: MutableState<Long>): Long {
    return shortcutPressedAt.value
}

internal fun writeShortcutPressedAt(shortcutPressedAt: MutableState<Long>, value: Long) {
    shortcutPressedAt.value = value
}

/**
 * The subtitle, audio and aspect actions make the controls visible before choosing a dialog, so
 * the dialog opens over a visible HUD. Every action not matched here goes to
 * remoteShortcuts.dispatch unchanged.
 */
internal fun handleRemoteShortcut(remoteShortcuts: RemoteShortcutEnvironment, controlsVisible: MutableState<Boolean>, dialog: MutableState<HudDialog>, showInfo: MutableState<Boolean>, action: RemoteShortcutAction) {
    when (action) {
        RemoteShortcutAction.OPEN_SUBTITLE_CONTROLS -> {
            writeControlsVisible(controlsVisible, true)
            writeDialog(dialog, HudDialog.SUBS)
        }
        RemoteShortcutAction.OPEN_AUDIO_CONTROLS -> {
            writeControlsVisible(controlsVisible, true)
            writeDialog(dialog, HudDialog.AUDIO)
        }
        RemoteShortcutAction.OPEN_ASPECT_CONTROLS -> {
            writeControlsVisible(controlsVisible, true)
            writeDialog(dialog, HudDialog.ZOOM)
        }
        RemoteShortcutAction.TOGGLE_PLAYBACK_INFO -> {
            // This only flips the info flag and leaves controls and dialog alone; showInfoEffect
            // then reacts to the new value.
            writeShowInfo(showInfo, !readShowInfo(showInfo))
        }
        else -> {
            remoteShortcuts.dispatch(action)
        }
    }
}

/**
 * The metadata and the formatted position are captured synchronously before the coroutine starts.
 * The report therefore describes the moment of the request even if playback moves on meanwhile.
 * The saved message and the flash bump happen right after launch, without waiting for
 * reportPlaybackState to finish.
 */
private fun reportPlayback(engine: PlaybackEngine, reportContext: Context, position: State<Long>, hudScope: CoroutineScope, reportSavedMessage: String, isLive: Boolean, reportDuration: String, engineChip: State<String>, engineMsg: MutableState<String>, engineFlash: MutableIntState) {
    val meta = engine.currentMeta.value
    val resources = reportContext.resources
    val reportPosition = formatTimestamp(resources, position.value)
    hudScope.launch {
        reportPlaybackState(reportContext, isLive, meta, engine, reportPosition, reportDuration, engineChip)
    }
    writeEngineMsg(engineMsg, reportSavedMessage)
    writeEngineFlash(engineFlash, readEngineFlash(engineFlash) + 1)
}

/**
 * The dismissed flag is set before engine.next(), so the next-up card is already marked dismissed
 * when the engine changes item.
 */
internal fun playNextAndDismiss(engine: PlaybackEngine, autoNextDismissed: MutableState<Boolean>) {
    writeAutoNextDismissed(autoNextDismissed, true)
    engine.next()
}

/**
 * As with playNextAndDismiss, the flag is set first, so the card stays dismissed after
 * auto-advance is cancelled.
 */
internal fun cancelAutoNextAndDismiss(engine: PlaybackEngine, autoNextDismissed: MutableState<Boolean>) {
    writeAutoNextDismissed(autoNextDismissed, true)
    engine.cancelAutoNext()
}

internal fun readShowNotice(showNotice: State<Boolean>): Boolean {
    return showNotice.value
}

internal fun readAudioTracks(audioTracks: MutableState<List<TrackOption>>): List<TrackOption> {
    return audioTracks.value
}

internal fun writeAudioTracks(audioTracks: MutableState<List<TrackOption>>, value: List<TrackOption>) {
    audioTracks.value = value
}

internal fun readSubTracks(subTracks: MutableState<List<TrackOption>>): List<TrackOption> {
    return subTracks.value
}

internal fun writeSubTracks(subTracks: MutableState<List<TrackOption>>, value: List<TrackOption>) {
    subTracks.value = value
}

private fun readSubDelay(subDelay: State<Int>): Int {
    return subDelay.value
}

/**
 * The dialog is set to NONE before open() runs, so anything open() shows is not layered over the
 * old dialog. closeDialogAndOpenSecond behaves identically.
 */
private fun closeDialogAndOpenFirst(open: () -> Unit, dialog: MutableState<HudDialog>) {
    writeDialog(dialog, HudDialog.NONE)
    open()
}

private fun closeDialogAndOpenSecond(open: () -> Unit, dialog: MutableState<HudDialog>) {
    writeDialog(dialog, HudDialog.NONE)
    open()
}

private fun readPick(pick: State<Int?>): Int? {
    return pick.value
}

/**
 * The dialog closes even when onJumpBack is null, in which case no jump happens; otherwise the
 * amount is passed through unchanged.
 */
internal fun dismissJumpBack(onJumpBack: ((Int) -> Unit)?, dialog: MutableState<HudDialog>, amount: Int) {
    writeDialog(dialog, HudDialog.NONE)
    onJumpBack?.invoke(amount)
}
