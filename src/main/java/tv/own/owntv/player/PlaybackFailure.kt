package tv.own.owntv.player

import tv.own.owntv.R

/** A playback failure the HUD and the toasts show. */
sealed class PlaybackFailure {
    /** The channel could not be opened. */
    data object Channel : PlaybackFailure()
    /** The stream link could not be resolved or was refused. */
    data object StreamLink : PlaybackFailure()
    /** The connection was lost mid-stream. */
    data object LostConnection : PlaybackFailure()
    /** The server does not stream the file (no Range support, no data). */
    data object NotStreaming : PlaybackFailure()
    /** Audio plays but no video frame was ever decoded. */
    data object AudioNoVideo : PlaybackFailure()
    /** The decoder is held by another app or session. */
    data object DecoderBusy : PlaybackFailure()
    /** No decoder instance is left on the device. */
    data object DecoderExhausted : PlaybackFailure()
    /** mpv could not open or decode the file. */
    data object MpvOpenDecode : PlaybackFailure()
    /** Surround output failed, stereo was forced. */
    data object Surround : PlaybackFailure()
    /** The hardware decoder can't take [resolution]; software decoding took over. */
    data class HardwareFallback(val resolution: String) : PlaybackFailure()
}

/** The text shown for [failure]: a string resource and its format arguments, through [resolve]. */
fun describe(failure: PlaybackFailure, resolve: (Int, List<Any>) -> String): String = when (failure) {
    PlaybackFailure.Channel -> resolve(R.string.player_error_channel, emptyList())
    PlaybackFailure.StreamLink -> resolve(R.string.player_error_stream_link, emptyList())
    PlaybackFailure.LostConnection -> resolve(R.string.player_error_lost_connection, emptyList())
    PlaybackFailure.NotStreaming -> resolve(R.string.player_error_not_streaming, emptyList())
    PlaybackFailure.AudioNoVideo -> resolve(R.string.player_error_audio_no_video, emptyList())
    PlaybackFailure.DecoderBusy -> resolve(R.string.player_error_decoder_busy, emptyList())
    PlaybackFailure.DecoderExhausted -> resolve(R.string.multiview_decoder_exhausted, emptyList())
    PlaybackFailure.MpvOpenDecode -> resolve(R.string.player_error_mpv_open_decode, emptyList())
    PlaybackFailure.Surround -> resolve(R.string.player_error_surround, emptyList())
    is PlaybackFailure.HardwareFallback -> resolve(R.string.player_error_hardware_fallback, listOf(failure.resolution))
}

@JvmName("describeThis")
fun PlaybackFailure.describe(resolve: (Int, List<Any>) -> String): String = describe(this, resolve)
