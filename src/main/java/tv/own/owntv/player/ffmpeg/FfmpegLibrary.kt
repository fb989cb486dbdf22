package tv.own.owntv.player.ffmpeg

import androidx.media3.common.MimeTypes

/**
 * The bundled FFmpeg audio decoder's native library (`ffmpegJNI`). Where the library is not packaged,
 * as on this host, [isAvailable] is false and no MIME is supported, so MediaCodec decodes everything.
 */
object FfmpegLibrary {
    private val loaded: Boolean by lazy {
        runCatching { System.loadLibrary("ffmpegJNI") }.isSuccess
    }

    fun isAvailable(): Boolean = loaded

    fun getVersion(): String? = if (loaded) ffmpegGetVersion() else null

    /** True when libavcodec has a decoder for the ExoPlayer [mimeType]. */
    fun supportsFormat(mimeType: String): Boolean {
        if (!loaded) return false
        val codec = codecName(mimeType) ?: return false
        return ffmpegHasDecoder(codec)
    }

    /** libavcodec's decoder name for an audio MIME type. */
    private fun codecName(mimeType: String): String? = when (mimeType) {
        MimeTypes.AUDIO_AAC -> "aac"
        MimeTypes.AUDIO_MPEG, MimeTypes.AUDIO_MPEG_L1, MimeTypes.AUDIO_MPEG_L2 -> "mp3"
        MimeTypes.AUDIO_AC3 -> "ac3"
        MimeTypes.AUDIO_E_AC3, MimeTypes.AUDIO_E_AC3_JOC -> "eac3"
        MimeTypes.AUDIO_TRUEHD -> "truehd"
        MimeTypes.AUDIO_DTS, MimeTypes.AUDIO_DTS_HD -> "dca"
        MimeTypes.AUDIO_VORBIS -> "vorbis"
        MimeTypes.AUDIO_OPUS -> "opus"
        MimeTypes.AUDIO_FLAC -> "flac"
        MimeTypes.AUDIO_ALAC -> "alac"
        else -> null
    }

    @JvmStatic private external fun ffmpegGetVersion(): String
    @JvmStatic private external fun ffmpegHasDecoder(codecName: String): Boolean
}
