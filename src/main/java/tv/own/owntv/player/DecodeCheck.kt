package tv.own.owntv.player

import android.util.Log
import dev.jdtech.mpv.MPVLib
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Decode health-check. Waits off main for [chainFailed], bounded to 4 s, then,
 * if this load is still current, runs the check on the libmpv worker.
 */
internal suspend fun decodeCheck(gen: Int, player: OwnTVPlayer, chainFailed: CompletableDeferred<Unit>) {
    // A timeout gives null and the check still runs, so a failed chain only shortens the wait to
    // under 4 s.
    withTimeoutOrNull(4_000L) { chainFailed.await() }
    if (gen != player.loadGeneration) return   // newer load superseded this one
    player.mpvAsync { m -> player.decodeCheckOnMpv(gen, m) }
}

/** The decode health-check body, on the libmpv worker (see above). */
private fun OwnTVPlayer.decodeCheckOnMpv(gen: Int, m: MPVLib) {
    // A missing hwdec-current reads as "" and a missing height as 0, so both count as "not
    // engaged" and "unknown" below.
    val hw = m.getPropertyString("hwdec-current") ?: ""
    val h = m.getPropertyInt("height") ?: 0
    Log.i("OwnTVPlayer", "decode check: hwdec-current='$hw' height=${h}px direct=${_directRender.value}")
    // Playback stats, logged together with the hwdec line.
    val container = m.getPropertyString("container-fps")
    val demux = videoDemuxFps(m)
    val estFps = m.getPropertyString("estimated-vf-fps")
    val drops = m.getPropertyString("frame-drop-count")
    val decoderDrops = m.getPropertyString("decoder-frame-drop-count")
    val cache = m.getPropertyString("demuxer-cache-duration")
    val pausedForCache = m.getPropertyString("paused-for-cache")
    val bitrate = m.getPropertyString("video-bitrate")
    Log.i(
        "OwnTVPlayer",
        "playback stats: container-fps=$container demux-fps=$demux " +
            "est-vf-fps=$estFps frame-drops=$drops decoder-drops=$decoderDrops " +
            "cache=${cache}s paused-for-cache=$pausedForCache video-bitrate=$bitrate",
    )
    // Display-side timing, next to the Android display refresh rate.
    Log.i(
        "OwnTVPlayer",
        "display timing: mpv display-fps=${m.getPropertyString("display-fps")} " +
            "estimated-display-fps=${m.getPropertyString("estimated-display-fps")} " +
            "vsync-jitter=${m.getPropertyString("vsync-jitter")} " +
            "video-sync=${m.getPropertyString("video-sync")} " +
            "vo=${m.getPropertyString("vo")} " +
            "mistimed=${m.getPropertyString("mistimed-frame-count")} " +
            "vo-delayed=${m.getPropertyString("vo-delayed-frame-count")} " +
            "android-display=${androidDisplayHz()} " +
            "load#=$mpvLoadCount freshSurface=$usedFreshSurface",
    )
    if (_directRender.value && (hw.isEmpty() || hw == "no")) {
        // Direct path was committed but the hardware decoder never engaged.
        val retryPos = if (isLiveContent()) 0L else _position.value
        // The order is archive rescue, then software rescue, then hardware-limit rescue, then
        // timed retries, then the decode rescue, then the error. The first one that takes over
        // ends the check.
        if (tryArchiveSoftwareRescue("direct decoder never engaged on archive")) return
        // A codec outside the configured hwdec-codecs has no hardware path.
        if (OwnTVPlayer.hwdecCovers(load.currentVideoCodec) == false &&
            trySoftwareRescue("${load.currentVideoCodec} is outside hwdec-codecs")
        ) return
        if (hardwareCannotDecodeCurrent() &&
            tryDecodeRescue("hardware can't decode ${load.currentVideoCodec} at ${load.currentWidthPx}x${load.currentHeightPx}")
        ) {
            // Prefer the resolution label; fall back to the bare "WxH".
            val res = OwnTVPlayer.resolutionLabel(load.currentHeightPx, load.currentWidthPx)
                ?: "${load.currentWidthPx}x${load.currentHeightPx}"
            toast(toastRenderer.render(PlaybackFailure.HardwareFallback(res)))
            return
        }
        if (item.autoRetries < maxRetries()) {
            // The counter is raised before the backoff, so the first retry waits backoffMs(1).
            item.autoRetries++
            // Retry with a full probe.
            item.forceFullProbe = true
            Log.w(
                "OwnTVPlayer",
                "direct failed — retry ${item.autoRetries}/${maxRetries()} (full probe)",
            )
            _buffering.value = true  // surface a visible state during the quiet retry window
            scope.launch {
                delay(backoffMs(item.autoRetries))
                // The retry is dropped if another load began during the backoff.
                if (gen == loadGeneration) {
                    val u = currentUrl ?: return@launch
                    loadUrl(u, currentMetaSnapshot(), isLiveContent(), retryPos, httpHeaders = item.httpHeaders)
                }
            }
        } else if (tryDecodeRescue("direct failed after retries")) {
            // The decode rescue took over.
        } else {
            // Retries exhausted: show the error.
            Log.w("OwnTVPlayer", "direct failed — retries exhausted, showing error")
            scope.launch {
                // Clears the buffering state set by earlier retries before the error is shown.
                _buffering.value = false
                _error.value = PlaybackFailure.DecoderBusy
            }
        }
    } else {
        // An empty string is stored as null; "no" is kept as it is.
        load.currentHwdec = when (val v = hw) { "" -> null; else -> v }
        // Take the reported height once mpv has one.
        if (h > 0) {
            load.currentHeightPx = h
            consecutiveHardResets = 0
        }
        enforceDecodeGuard()
    }
}
