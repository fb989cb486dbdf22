package tv.own.owntv.player

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource

/** Why playback failed, as classified from the engine's error text. */
enum class PlayerFailureReason {
    SESSION_LIMIT,
    HTTP_REFUSED,
    NOT_FOUND,
    NETWORK,
    DECODER,
    FORMAT,
    STEREO_FALLBACK,
    UNKNOWN,
}

/** Error classification shared by both engines. */
object PlayerErrors {
    private val httpCode = Regex("""(?i)(?:http|response code|status)\D{0,12}(\d{3})""")

    /** The HTTP status named in an engine error text, or null. */
    fun httpCodeOf(raw: String?): Int? = raw?.let { httpCode.find(it)?.groupValues?.get(1)?.toIntOrNull() }

    /** Checked top to bottom: a named HTTP status wins over the words around it. */
    fun reasonFor(raw: String): PlayerFailureReason {
        val code = httpCodeOf(raw)
        val text = raw.lowercase()
        return when {
            code != null && LiveStreamQuirks.isSessionLimit(code) -> PlayerFailureReason.SESSION_LIMIT
            code == 404 || code == 410 -> PlayerFailureReason.NOT_FOUND
            code != null && LiveStreamQuirks.isRequestRefusal(code) -> PlayerFailureReason.HTTP_REFUSED
            "decoder" in text || "codec" in text || "hwdec" in text -> PlayerFailureReason.DECODER
            "timeout" in text || "timed out" in text || "connect" in text || "network" in text ||
                "unable to resolve" in text -> PlayerFailureReason.NETWORK
            "invalid data" in text || "unrecognized" in text || "parser" in text || "demux" in text ||
                "format" in text -> PlayerFailureReason.FORMAT
            else -> PlayerFailureReason.UNKNOWN
        }
    }

    /** The failure shown for [raw]: a refused or missing link is a link failure, else [fallback]. */
    fun visibleFailure(raw: String?, url: String?, fallback: PlaybackFailure): PlaybackFailure =
        when (raw?.let(::reasonFor)) {
            PlayerFailureReason.SESSION_LIMIT, PlayerFailureReason.HTTP_REFUSED, PlayerFailureReason.NOT_FOUND ->
                PlaybackFailure.StreamLink
            PlayerFailureReason.NETWORK -> if (url == null) fallback else PlaybackFailure.LostConnection
            else -> fallback
        }

    /** The error text of an ExoPlayer failure, with the HTTP status when there is one. */
    fun describe(e: PlaybackException): String {
        val status = (e.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
        return buildString {
            append(e.errorCodeName)
            if (status != null) append(": HTTP error ").append(status)
            e.cause?.message?.let { append(": ").append(it) }
        }
    }

    /** The failure an ExoPlayer error stands for. */
    fun failureOf(e: PlaybackException, live: Boolean): PlaybackFailure = when (e.errorCode) {
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
        PlaybackException.ERROR_CODE_IO_NO_PERMISSION -> PlaybackFailure.StreamLink
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
            if (live) PlaybackFailure.Channel else PlaybackFailure.LostConnection
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED -> PlaybackFailure.DecoderBusy
        PlaybackException.ERROR_CODE_DECODING_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES -> PlaybackFailure.DecoderExhausted
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
        PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE -> PlaybackFailure.NotStreaming
        else -> if (live) PlaybackFailure.Channel else PlaybackFailure.NotStreaming
    }
}
