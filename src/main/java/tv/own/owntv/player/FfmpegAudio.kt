package tv.own.owntv.player

import android.util.Log
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import java.util.concurrent.ConcurrentHashMap
import tv.own.owntv.core.player.FfmpegAudioSetting
import tv.own.owntv.player.ffmpeg.FfmpegLibrary

/**
 * The FFmpeg decoder is chosen only for MIMEs the device cannot decode; the device probe runs
 * first, so the FFmpeg probe is skipped when MediaCodec handles it.
 */
object FfmpegAudio {
    const val TAG = "OwnTV-FfmpegAudio"

    /** True when the native decoder actually loaded. Loaded lazily on first ask. */
    private val libraryLoaded: Boolean by lazy {
        // Loaded once per process; later toggling of the switch never reloads it.
        FfmpegLibrary.isAvailable().also {
            Log.i(TAG, "available=$it lavc=${FfmpegLibrary.getVersion()}")
        }
    }

    /** MIMEs the local libavcodec can decode. */
    private val supported = ConcurrentHashMap<String, Boolean>()

    /** MIME has a DEVICE (MediaCodec) decoder. Cached — one real probe each. */
    private val deviceDecodable = ConcurrentHashMap<String, Boolean>()

    /** True when the FFmpeg audio switch is on. */
    val switchedOn: Boolean
        get() = FfmpegAudioSetting.active

    /** True when the FFmpeg audio switch is on AND the native lib is loaded. */
    val available: Boolean
        get() = switchedOn && libraryLoaded

    /** True when libavcodec has a decoder for ExoPlayer/android [mime]. */
    fun supports(mime: String): Boolean =
        available && supported.getOrPut(mime) { FfmpegLibrary.supportsFormat(mime) }

    /** True when the device has a MediaCodec decoder for [mime]; a failed probe counts as none. */
    fun deviceDecodes(mime: String): Boolean =
        deviceDecodable.getOrPut(mime) {
            // A probe that throws is cached as false and not retried. Concurrent first calls may
            // each probe.
            runCatching { MediaCodecUtil.getDecoderInfos(mime, false, false).isNotEmpty() }
                .getOrDefault(false)
        }

    /**
     * True only when libavcodec can decode [mime] AND the device can't, using
     * the real (cached) probes.
     */
    fun takes(mime: String): Boolean = takes(mime, ::deviceDecodes, ::supports)

    /** Same decision as [takes] with the given [deviceDecoder] and [ffmpeg] probes. */
    fun takes(
        mime: String,
        deviceDecoder: (String) -> Boolean,
        ffmpeg: (String) -> Boolean,
    ): Boolean = !deviceDecoder(mime) && ffmpeg(mime)
}
