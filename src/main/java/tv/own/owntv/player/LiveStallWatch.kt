package tv.own.owntv.player

import android.util.Log
import kotlinx.coroutines.delay

/**
 * Live-only heartbeat for the libmpv path: watches for a wedged stream (frozen position
 * while playing) and a no-video condition (audio progressing but no video frame decoded),
 * and recovers by re-opening the stream within a bounded reconnect budget.
 *
 * Extension function so `this` is the player.
 */
internal suspend fun OwnTVPlayer.watchLiveStalls(gen: Int) {
    // Demuxer cache seconds observed on the previous poll, used to tell a cache refill
    // (mpv paused for cache) apart from a real stall.
    var prevCacheSecs = -1.0
    // Consecutive polls with the position frozen while playing.
    var stalledPolls = 0
    var lastPos = -1L
    var noVideoPolls = 0
    val liveHealth = LiveHealthClock()

    while (true) {
        // Checked before sleeping so a superseded load ends this watcher without waiting out
        // another poll.
        if (gen != loadGeneration) return
        delay(liveStallPollMs)
        // Checked again after the delay because a new load or a switch away from live content can
        // happen while suspended.
        if (gen != loadGeneration || !isLiveContent()) return
        if (load.expectingPlayback) {
            // Live-open safety net: a Live channel that never starts playing must not
            // spin forever — time out and surface an error.
            val openElapsed = android.os.SystemClock.elapsedRealtime() - load.loadStartTime
            // A live open that has not started playing within 10 seconds is surfaced as an error
            // instead of waiting indefinitely.
            if (openElapsed >= 10_000L) {
                LiveDiagnosticsLog.event("mpv live open timed out after ${openElapsed}ms — surfacing error")
                load.expectingPlayback = false
                _isPlaying.value = false
                _buffering.value = false
                val raw = load.lastMpvError ?: "No playable data received before timeout"
                _error.value = PlayerErrors.visibleFailure(raw, currentUrl, PlaybackFailure.Channel)
                _errorInfo.value = ErrorInfo(PlayerErrors.reasonFor(raw), mediaSpec(), raw)
                mpvAsync { stopWithStopClassification("live open timeout") }
                return
            }
            // While the open is still pending, the stall counters are left alone and only the
            // timeout is checked.
            continue
        }
        // Only watch a live channel that is supposed to be playing.
        val expected = !exoActive && !load.expectingPlayback && _error.value == null && _isPlaying.value
        if (!expected) {
            // All state is cleared so a later resume never compares against a position or cache
            // reading from before the gap.
            stalledPolls = 0; lastPos = -1; noVideoPolls = 0; prevCacheSecs = -1.0
            liveHealth.reset()
            continue
        }
        // While mpv is paused for cache the position looks frozen; a growing demuxer cache
        // means it is refilling, so that is not counted as a stall.
        val cacheTimeStr = readProperty("demuxer-cache-duration")
        val cacheSecs = cacheTimeStr?.toDoubleOrNull() ?: 0.0
        // At least two readings are needed, so the first poll after a reset never counts as
        // refilling. A missing or unparsable property reads as 0.0.
        val cacheIsRefilling = mpvPausedForCache && prevCacheSecs >= 0.0 && cacheSecs > prevCacheSecs
        prevCacheSecs = cacheSecs
        if (cacheIsRefilling) {
            // Refilling — reset the stall detector and wait, don't reconnect.
            stalledPolls = 0; liveHealth.reset(); continue
        }
        val pos = _position.value
        // Position 0 is excluded so a stream that has not reported progress yet is not counted as
        // frozen.
        if (pos > 0 && pos == lastPos) {
            // Position frozen while playing: the stream is stuck/blocked.
            liveHealth.reset()
            stalledPolls++
            if (stalledPolls >= liveStallLimit) {
                // For example, a limit of 4 polls at 1500 ms gives about 6000 ms.
                val msFrozen = liveStallLimit * liveStallPollMs
                if (!connectivity.isOnlineNow()) {
                    // The player froze because the network is down, not because the stream
                    // wedged: show the spinner and wait for the network instead of spending
                    // reconnect attempts.
                    Log.w("OwnTVPlayer", "live stall (mpv, Live) — frozen ~${msFrozen}ms but offline; showing spinner, waiting for network")
                    _buffering.value = true
                    // Being offline spends no reconnect attempt. The count restarts, so a full
                    // stall window must pass before the next check.
                    stalledPolls = 0
                    continue
                }
                // Six attempts are shared with the no-video path below, and both increment the
                // same counter.
                if (item.liveStallReconnects < 6) {
                    item.liveStallReconnects++
                    Log.w("OwnTVPlayer", "live stall (mpv, Live) — no progress for ~${msFrozen}ms, reconnect attempt ${item.liveStallReconnects}/6")
                    _buffering.value = true
                    val url = currentUrl ?: return
                    // From the third attempt onward the URL is also flagged for tolerant demuxing.
                    if (item.liveStallReconnects >= 3) {
                        noteNeedsTolerantDemux(url, "live stall after ${item.liveStallReconnects} reconnects")
                    }
                    reloadLive(url, false)
                } else {
                    Log.w("OwnTVPlayer", "live stall (mpv, Live) — reconnect budget exhausted after 6 attempts, surfacing error")
                    _buffering.value = false
                    _error.value = PlaybackFailure.LostConnection
                    reportLiveStall()
                }
                // After a reconnect or a surfaced error this watcher always ends.
                return
            }
        } else {
            stalledPolls = 0
            // Position advancing — reset the reconnect budget once the stream has been
            // healthy for long enough.
            if (item.liveStallReconnects > 0 && liveHealth.onProgress(android.os.SystemClock.elapsedRealtime())) {
                Log.i("OwnTVPlayer", "live playback healthy (mpv, Live) after reconnect — budget reset")
                item.liveStallReconnects = 0
            }
            lastPos = pos
            // No-video detection (Live only): position advances but no video frame has
            // been decoded. Recover via a reconnect. Skip audio-only.
            if (!_audioOnly.value && load.currentVideoCodec != null && load.currentHeightPx == 0) {
                noVideoPolls++
                if (noVideoPolls >= liveStallLimit) {
                    val msNoVideo = liveStallLimit * liveStallPollMs
                    LiveDiagnosticsLog.event("no-video (mpv, Live) — audio progressing but no video frame after ~${msNoVideo}ms")
                    if (item.liveStallReconnects < 6) {
                        item.liveStallReconnects++
                        Log.w("OwnTVPlayer", "no-video (mpv, Live) — reconnect attempt ${item.liveStallReconnects}/6")
                        _buffering.value = true
                        val url = currentUrl ?: return
                        reloadLive(url, false)
                    } else {
                        Log.w("OwnTVPlayer", "no-video (mpv, Live) — reconnect budget exhausted, surfacing error")
                        _buffering.value = false
                        _error.value = PlaybackFailure.AudioNoVideo
                    }
                    return
                }
            } else {
                // Polls must be consecutive, so any poll with video or audio-only content restarts
                // the count.
                noVideoPolls = 0
            }
        }
    }
}
