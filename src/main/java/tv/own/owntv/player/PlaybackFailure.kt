package tv.own.owntv.player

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
