package tv.own.owntv.player

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink

/**
 * Refuses compressed audio formats that a decoder can handle, so the renderer decodes them
 * instead of passing them through to the wrapped sink.
 */
@UnstableApi
class DecodedOnlyAudioSink(sink: AudioSink) : ForwardingAudioSink(sink) {

    /**
     * Returning false makes the renderer decode first; both queries go through mustDecode, so they
     * never disagree.
     */
    override fun supportsFormat(format: Format): Boolean =
        if (mustDecode(format)) false else super.supportsFormat(format)

    @UnstableApi
    override fun getFormatSupport(format: Format): Int =
        if (mustDecode(format)) AudioSink.SINK_FORMAT_UNSUPPORTED else super.getFormatSupport(format)

    private fun mustDecode(format: Format): Boolean {
        // A format with no sample MIME type is left to the wrapped sink.
        val mime = format.sampleMimeType ?: return false
        // For example, AUDIO_RAW always passes through, and any other MIME type that either
        // decoder claims is refused.
        return mustDecode(mime, FfmpegAudio::deviceDecodes, FfmpegAudio::supports)
    }

    companion object {
        /**
         * The whole decision, free of framework types: a compressed format must be decoded when
         * either the device or FFmpeg has a decoder for it.
         */
        fun mustDecode(
            mime: String,
            deviceDecoder: (String) -> Boolean,
            ffmpeg: (String) -> Boolean,
        ): Boolean =
            // Raw PCM is already decoded and always goes to the backing sink.
            mime != MimeTypes.AUDIO_RAW && (deviceDecoder(mime) || ffmpeg(mime))
    }
}
