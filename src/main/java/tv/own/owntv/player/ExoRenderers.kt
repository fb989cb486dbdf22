package tv.own.owntv.player

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

/**
 * ExoPlayer's media [AudioAttributes] — USAGE_MEDIA + CONTENT_TYPE_MOVIE.
 * Without explicit attributes ExoPlayer falls back to USAGE_MEDIA +
 * CONTENT_TYPE_*UNKNOWN*.
 */
val OWNTV_MEDIA_AUDIO: AudioAttributes =
    AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
        .build()

/**
 * Shared ExoPlayer renderer/codec seam. `forceStereo`, [audioDelay] (by default the output's delay,
 * [PlaybackStartup.audioDelay]), [passthrough] and [onSurfaceOnly] are handed to [OwnTVRenderersFactory];
 * [softwareFirst] biases decoders to software-first.
 */
internal fun ownTVRenderers(
    context: Context,
    forceStereo: Boolean,
    softwareFirst: Boolean = false,
    audioDelay: AudioDelayClock? = PlaybackStartup.audioDelay,
    passthrough: Boolean = true,
    onSurfaceOnly: Boolean = false,
): DefaultRenderersFactory {
    // The setters return the same factory, so the chained result is the value configured below and
    // returned.
    val factory =
        OwnTVRenderersFactory(context, forceStereo, audioDelay, passthrough, onSurfaceOnly)
            // Use synchronous MediaCodec input/output queueing.
            .forceDisableMediaCodecAsynchronousQueueing()
            // A decoder whose initialisation fails falls through to the
            // next-best decoder in the list.
            .setEnableDecoderFallback(true)
    if (softwareFirst) {
        // sortedBy on a Boolean puts false first, so software decoders lead; the sort is stable,
        // so each group keeps the default ranking. With fallback enabled, a hardware decoder is
        // still tried if every software one fails.
        factory.setMediaCodecSelector { mime, secure, tunneling ->
            MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunneling)
                .sortedBy { it.hardwareAccelerated } // software decoders first
        }
    }
    return factory
}
