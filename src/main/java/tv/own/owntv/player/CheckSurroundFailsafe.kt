/*
 * Watches an mpv load for surround audio that fails while the picture plays on, and drops the
 * session to stereo when it does. It waits 7 s, samples audio-pts and time-pos as a baseline,
 * waits 4 s more, then compares them with fresh readings on mpv's background dispatcher. On a
 * verdict it latches stereo, logs the event, shows a toast and reloads the same URL at the current
 * position. Each wait is followed by a load-generation check, so a newer load ends the check.
 */
package tv.own.owntv.player

import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlin.math.abs

/**
 * Surround failsafe: after playback settles, samples mpv's audio and video progress over a
 * short window and falls back to stereo (reloading the current stream) if the audio drains
 * far faster than the video or produces no sound while the video moves.
 */
internal suspend fun OwnTVPlayer.checkSurroundFailsafe(sgen: Int) {
    delay(7000L)
    if (sgen != loadGeneration || !multichannelAllowed()) return
    val baseline = CompletableDeferred<Pair<Double?, Double?>>()
    mpvAsync {
        baseline.complete(
            getPropertyString("audio-pts")?.toDoubleOrNull() to getPropertyString("time-pos")?.toDoubleOrNull()
        )
    }
    // A baseline that misses the 1 s window leaves both starts null, so only the runaway test can
    // fire.
    val (startAudioPts, startTimePos) = awaitBaseline(baseline, 1000L) ?: (null to null)
    delay(4000L)
    if (sgen != loadGeneration || !multichannelAllowed()) return
    val player = this
    mpvAsync {
        if (getPropertyString("seeking") == "yes") return@mpvAsync
        if (getPropertyString("pause") == "yes") return@mpvAsync
        val cfps = getPropertyString("container-fps")?.toDoubleOrNull() ?: 0.0
        val vfps = getPropertyString("estimated-vf-fps")?.toDoubleOrNull() ?: 0.0
        // Example: 25 fps container and 40 fps estimated gives 40 > 37.5, so runaway, reported as
        // "1.6×".
        val runaway = cfps > 1.0 && vfps > 1.5 * cfps
        val nowAudioPts = getPropertyString("audio-pts")?.toDoubleOrNull()
        val nowTimePos = getPropertyString("time-pos")?.toDoubleOrNull()
        val hasAudio = getPropertyString("aid").let { it != null && it != "no" && it != "false" }
        val videoMoved = startTimePos != null && nowTimePos != null && nowTimePos - startTimePos > 2.0
        // Frozen means time-pos advanced over 2 s while audio-pts moved under 0.25 s.
        val audioFrozen = hasAudio && videoMoved && startAudioPts != null && nowAudioPts != null &&
            abs(nowAudioPts - startAudioPts) < 0.25
        val reason = when {
            runaway -> "audio drained ${"%.1f".format(vfps / cfps)}\u00d7 too fast"
            audioFrozen -> "audio output produced no sound"
            else -> return@mpvAsync
        }
        Log.w(
            "OwnTVPlayer",
            "surround failsafe: $reason (est-vf-fps=$vfps container-fps=$cfps) \u2014 falling back to stereo"
        )
        AudioOutputPolicy.latchStereo("mpv: $reason")
        PlaybackErrorLog.event(
            player.context, "mpv", player.isLiveContent(), PlayerFailureReason.STEREO_FALLBACK, reason
        )
        player.applyAudioChannels(this)
        setPropertyString("audio-samplerate", "0")
        player.toast(player.toastRenderer.render(PlaybackFailure.Surround))
        val stereoUrl = player.currentUrl
        // A newer load may have begun while this block waited on the dispatcher. The reload is not
        // user-initiated, so it keeps the toast epoch and the toast above still shows.
        if (sgen == player.loadGeneration && stereoUrl != null) {
            player.loadUrl(
                stereoUrl,
                player.currentMetaSnapshot(),
                player.isLiveContent(),
                player._position.value,
                userInitiated = false,
                httpHeaders = player.item.httpHeaders,
            )
        }
    }
}
