package tv.own.owntv.player

import android.os.SystemClock
import android.util.Log
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioSink

/**
 * Watches the audio output of the player and reports when it looks broken.
 *
 * ### Detection strategy
 *
 * The positive signal is [onAudioPositionAdvancing]: once the sink reports that its position is
 * advancing, audio is being played out and the silence timer stands down.
 *
 * A verdict comes from one of:
 *  1. **Sink errors** reported through [onAudioSinkError], except timestamp discontinuities,
 *     which the sink resyncs by itself.
 *  2. **Frequent underruns**: four or more within ten seconds.
 *  3. **Silence**: an audio format arrived, but the position did not advance while the player
 *     was playing for six seconds in total.
 *
 * The silence timer only counts time during which [poll] is called with `isPlaying == true`, and
 * credits at most two seconds per poll, so a pause or a suspended app does not count as silence.
 * At most one verdict is reported until [reset].
 */
class AudioWatchdog : AnalyticsListener {

    /** An audio format has arrived but the position has not advanced yet. */
    @Volatile
    private var armed = false
    /** Playing time accumulated since arming; only past six seconds may silence warn. */
    @Volatile
    private var playingSinceArmMs = 0L
    /** Elapsed-realtime of the last playing poll, so paused time is not credited. */
    @Volatile
    private var lastTickMs = 0L

    /** The last audio input format reported by the player. */
    @Volatile
    var audioFormat: Format? = null
        private set

    /** True when the decoder name marks a passthrough route, or a decoder-less bitstream started playing. */
    @Volatile
    var passthrough: Boolean = false
        private set

    /**
     * True from onAudioDecoderInitialized until onAudioDecoderReleased; outputWasStereoPcm and the
     * passthrough inference read it.
     */
    @Volatile
    private var decoderInitialized = false

    /** Set once the sink reports that its playback position is advancing. */
    @Volatile
    private var advancing = false

    /** Times of recent underruns, pruned to the last ten seconds. */
    private val underrunTimes = ArrayDeque<Long>()

    /** Ensures at most one failure verdict until [reset]. */
    @Volatile
    private var fired = false

    /** A verdict raised by a listener callback, waiting to be delivered by [poll]. */
    @Volatile
    private var pendingReason: String? = null

    /**
     * Clears all state, so nothing from one stream carries over to the next.
     */
    fun reset() {
        pendingReason = null
        fired = false
        armed = false
        advancing = false
        playingSinceArmMs = 0L
        lastTickMs = 0L
        // The deque is not thread-safe, so every access goes through its own monitor, as in
        // onAudioUnderrun.
        synchronized(underrunTimes) { underrunTimes.clear() }
        audioFormat = null
        passthrough = false
        decoderInitialized = false
    }

    /**
     * True when the audio is mono or stereo and either not a bitstream format or decoded rather
     * than passed through.
     */
    val outputWasStereoPcm: Boolean
        get() {
            val format = audioFormat ?: return false
            // An unknown channel count (Format.NO_VALUE) falls outside 1..2 and yields false.
            if (format.channelCount !in 1..2) return false
            val isBitstream = canBitstream(format.sampleMimeType)
            // A bitstream format only counts as PCM when a non-passthrough decoder is active.
            return if (!isBitstream) true else (decoderInitialized && !passthrough)
        }

    override fun onAudioInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
        // Logs the codec/channels the stream is delivering.
        Log.i(
            "AudioOutputPolicy", "audio format -> ${format.sampleMimeType} " +
                "${format.channelCount}ch ${format.sampleRate}Hz lang=${format.language} " +
                "reuse=${decoderReuseEvaluation?.result}",
        )
        // A new format re-arms the silence timer from zero. Clearing lastTickMs makes the first
        // playing poll only mark the time, not credit any. A position already advancing stays so:
        // a sink that keeps its track for the new format does not report advancing again.
        audioFormat = format
        armed = true
        playingSinceArmMs = 0L
        lastTickMs = 0L
    }

    override fun onAudioDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
        decoderInitialized = true
        // Passthrough is judged only by the decoder name prefix, compared case-insensitively.
        passthrough = decoderName.startsWith("audio.raw", ignoreCase = true) ||
            decoderName.startsWith("audio.passthrough", ignoreCase = true)
        Log.i(
            "AudioOutputPolicy",
            "audio decoder: $decoderName (init ${initializationDurationMs}ms, passthrough=$passthrough)",
        )
    }

    override fun onAudioDecoderReleased(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
    ) {
        // Decoder evidence belongs to a decoder instance; forget it when that decoder is released.
        decoderInitialized = false
        Log.i("AudioOutputPolicy", "audio decoder released: $decoderName")
    }

    /**
     * The sink's playback position started advancing. This stands down the silence timer.
     */
    override fun onAudioPositionAdvancing(
        eventTime: AnalyticsListener.EventTime,
        playoutStartSystemTimeMs: Long,
    ) {
        advancing = true
        // Without a decoder, a bitstream MIME type playing out means the TV decodes the stream.
        if (!decoderInitialized && !passthrough) {
            val mime = audioFormat?.sampleMimeType
            if (canBitstream(mime)) {
                passthrough = true
                Log.i("AudioOutputPolicy", "audio path: passthrough — the TV is decoding this stream")
            }
        }
    }

    override fun onAudioUnderrun(
        eventTime: AnalyticsListener.EventTime,
        bufferSize: Int,
        bufferSizeMs: Long,
        elapsedSinceLastFeedMs: Long,
    ) {
        val now = SystemClock.elapsedRealtime()
        Log.w(
            "AudioOutputPolicy",
            "audio underrun: buffer=${bufferSize}B/${bufferSizeMs}ms, " +
                "${elapsedSinceLastFeedMs}ms since last feed",
        )
        // Underruns exactly ten seconds old stay in the window, because pruning needs strictly
        // greater. Example: underruns at 0, 3, 6 and 9 s give four in the window and a verdict.
        // One at 11 s drops the 0 s entry.
        val frequent = synchronized(underrunTimes) {
            underrunTimes.addLast(now)
            // Drop underruns older than the window.
            while (underrunTimes.isNotEmpty() && now - underrunTimes.first() > UNDERRUN_WINDOW_MS) {
                underrunTimes.removeFirst()
            }
            underrunTimes.size >= FREQUENT_UNDERRUNS
        }
        // raise keeps only the first verdict, so further underruns after four change nothing.
        if (frequent) raise("audio output underran $FREQUENT_UNDERRUNS× in ${UNDERRUN_WINDOW_MS / 1000}s")
    }

    override fun onAudioSinkError(
        eventTime: AnalyticsListener.EventTime,
        audioSinkError: Exception,
    ) {
        if (audioSinkError is AudioSink.UnexpectedDiscontinuityException) {
            // The sink resyncs after a timestamp discontinuity, so this is only logged.
            Log.i(
                "AudioOutputPolicy",
                "audio timestamp discontinuity: ${audioSinkError.actualPresentationTimeUs - audioSinkError.expectedPresentationTimeUs}us off expected — the sink resyncs itself, not treating this as an output failure",
            )
            return
        }

        // A sink error without a message is reported by its class name.
        val reason = audioSinkError.message ?: audioSinkError.javaClass.simpleName
        raise("audio sink error: $reason")
    }

    /** Records the first verdict for delivery by [poll]; later ones are ignored. */
    private fun raise(reason: String) {
        if (fired) return
        fired = true
        pendingReason = reason
    }

    /**
     * Returns a pending failure reason, or a silence verdict once the player has been playing
     * for six seconds without the audio position advancing; otherwise null.
     */
    fun poll(isPlaying: Boolean): String? {
        // A listener verdict is handed out before any silence check, even while paused, and only
        // once.
        pendingReason?.let {
            pendingReason = null
            return it
        }

        // Either having sound, or never having had audio, ends this.
        if (!armed || advancing) {
            lastTickMs = 0L
            return null
        }

        val now = SystemClock.elapsedRealtime()
        // Mark rather than advance while paused. The next playing tick credits at most
        // two seconds, never a full background suspension.
        if (!isPlaying) {
            lastTickMs = 0L
            return null
        }
        // Example: polls one second apart reach six seconds on the seventh playing poll. A 30 s
        // gap from suspension credits only two seconds.
        if (lastTickMs != 0L) {
            playingSinceArmMs += (now - lastTickMs).coerceAtMost(PLAYING_TICK_MAX_MS)
        }
        lastTickMs = now
        if (playingSinceArmMs < AUDIBLE_SILENCE_MS) return null
        // Once a listener verdict has fired, silence is not reported as well.
        if (fired) return null

        // fired stays set, so later polls return null until reset.
        fired = true
        val label = audioFormat?.let {
            MimeTypes.normalizeMimeType(it.sampleMimeType ?: "")
        } ?: "audio"
        return "no sound from the audio output after ${AUDIBLE_SILENCE_MS / 1000}s ($label)"
    }

    /** Whether [mimeType] is a format that can be passed through to the TV as a bitstream. */
    private fun canBitstream(mimeType: String?): Boolean =
        mimeType != null && mimeType in BITSTREAM_MIME_TYPES

    /** Compact audio description for the overlay / perf log: `AC3 · 6ch · 48kHz · passthrough`. */
    fun describe(): String? {
        val f = audioFormat ?: return null
        // Example: "audio/ac3" becomes "AC3". A missing MIME type shows as "?".
        val codec = f.sampleMimeType?.substringAfterLast('/')?.uppercase() ?: "?"
        val channels = f.channelCount.takeIf { it != Format.NO_VALUE }?.let { "${it}ch" }
        // Integer division truncates: 44100 Hz shows as "44kHz". Unknown channel count or rate is
        // left out of the string.
        val rate = f.sampleRate.takeIf { it != Format.NO_VALUE }?.let { "${it / 1000}kHz" }
        val path = if (passthrough) "passthrough" else "decoded"
        return listOfNotNull(codec, channels, rate, path).joinToString(" · ")
    }

    /**
     * The underrun window and silence limits are in elapsed-realtime milliseconds, the clock poll
     * and onAudioUnderrun read.
     */
    companion object {
        private const val FREQUENT_UNDERRUNS = 4
        private const val UNDERRUN_WINDOW_MS = 10_000L
        private const val AUDIBLE_SILENCE_MS = 6_000L
        private const val PLAYING_TICK_MAX_MS = 2_000L

        /** Formats that can be passed through to the TV as a bitstream. */
        private val BITSTREAM_MIME_TYPES = setOf(
            MimeTypes.AUDIO_AC3,
            MimeTypes.AUDIO_E_AC3,
            MimeTypes.AUDIO_E_AC3_JOC,
            MimeTypes.AUDIO_AC4,
            MimeTypes.AUDIO_DTS,
            MimeTypes.AUDIO_DTS_HD,
            MimeTypes.AUDIO_DTS_EXPRESS,
            "audio/vnd.dts.uhd;profile=p2",
            MimeTypes.AUDIO_TRUEHD,
        )
    }
}
