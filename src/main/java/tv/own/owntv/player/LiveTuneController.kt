package tv.own.owntv.player

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.timeshift.TimeshiftManager
import tv.own.owntv.core.timeshift.TimeshiftRules

/**
 * Tunes live channels on the main player and drives the local timeshift: while timeshift is on, the
 * channel is buffered locally; pausing marks the spot, resuming plays the buffer from there, and
 * going live returns to the channel's stream.
 */
class LiveTuneController(
    private val player: OwnTVPlayer,
    private val timeshift: TimeshiftManager,
    private val settings: SettingsRepository,
) {
    /** A pause or rewind into the local buffer: the wall moment to resume at. */
    data class LocalTimeshift(val liveUrl: String, val resumeAtWallMs: Long?)

    private val _local = MutableStateFlow<LocalTimeshift?>(null)
    val local: StateFlow<LocalTimeshift?> = _local.asStateFlow()

    private var liveUrl: String? = null
    private var liveMeta = MediaMeta()
    private var liveHeaders: String? = null
    /** How far back the buffer can be played: Settings › Timeshift window, as the channel was tuned. */
    private var windowMs = TimeshiftRules.DEFAULT_WINDOW_MINUTES * 60_000L
    /** When the buffer last started playing from [LocalTimeshift.resumeAtWallMs]; null while paused. */
    private var bufferPlaySinceMs: Long? = null

    /** Plays [url] live with the channel's request headers [httpHeaders], buffering it locally when timeshift is on. */
    suspend fun tune(url: String, meta: MediaMeta, httpHeaders: String? = null) {
        liveUrl = url
        liveMeta = meta
        liveHeaders = httpHeaders
        windowMs = settings.timeshiftWindowMinutes.first() * 60_000L
        _local.value = null
        timeshift.stop()
        player.loadUrl(url, meta, isLive = true, httpHeaders = httpHeaders)
        if (settings.timeshiftEnabled.first()) timeshift.start(meta.pinKey ?: "live", url, httpHeaders)
    }

    /** Pauses live: the buffer keeps filling, and [resume] continues from this moment. */
    fun pause() {
        val url = liveUrl ?: return
        if (timeshift.file == null) return
        player.exoEngine?.pause()
        val now = SystemClock.elapsedRealtime()
        val current = _local.value?.resumeAtWallMs
        val since = bufferPlaySinceMs
        val at = if (current == null) now else if (since == null) current else current + (now - since)
        bufferPlaySinceMs = null
        _local.value = LocalTimeshift(url, at)
    }

    /** Plays the buffer from [backMs] before now (or from the pause point when [backMs] is null), at most the window back. */
    fun resume(backMs: Long? = null) {
        val url = liveUrl ?: return
        val file = timeshift.file ?: return
        val now = SystemClock.elapsedRealtime()
        val at = (backMs?.let { now - it } ?: _local.value?.resumeAtWallMs ?: return).coerceAtLeast(now - windowMs)
        val offset = (at - timeshift.startedAtMs).coerceAtLeast(0L)
        _local.value = LocalTimeshift(url, at)
        bufferPlaySinceMs = now
        player.loadUrl(file.toURI().toString(), liveMeta, isLive = false, startPositionMs = offset)
    }

    /** Leaves the buffer for the live edge. */
    fun goToLive() {
        val url = liveUrl ?: return
        _local.value = null
        player.loadUrl(url, liveMeta, isLive = true, httpHeaders = liveHeaders)
    }
}
