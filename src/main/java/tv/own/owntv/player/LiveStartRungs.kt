package tv.own.owntv.player

/**
 * Pure admission policy for the live-start retry rungs: [before] picks a load-side rung
 * (redirected HLS / host-lesson HLS / redirected DASH / session wait), [after] picks a
 * failure-side rung (user agent / decoder / alternate format / direct source).
 */
object LiveStartRungs {

    /** The retry rungs, in evaluation order ([FAIL] when no rung applies). */
    enum class Rung {
        REDIRECT_HLS, DROP_HOST_HLS_LESSON, REDIRECT_DASH,
        SESSION_WAIT, FALLBACK_USER_AGENT,
        DECODER_EXHAUSTED, REBUILD_DECODER, ALT_FORMAT,
        DIRECT_SOURCE, FAIL,
    }

    /** Snapshot of the decision inputs the rungs read. The `*RetryDone` flags mark rungs already taken. */
    data class Input(
        val containerUnsupported: Boolean,
        val formatFailure: Boolean,
        val decoderFailure: Boolean,
        val decoderExhausted: Boolean,
        val identityRefusal: Boolean,
        val activeIsHls: Boolean,
        val activeIsDash: Boolean,
        val responseWasHls: Boolean,
        val responseWasDash: Boolean,
        val hlsFromHostLesson: Boolean,
        val redirectedHlsRetryDone: Boolean,
        val redirectedDashRetryDone: Boolean,
        val sessionLimitSeen: Boolean,
        val sessionLimitRetryDone: Boolean,
        val fallbackUserAgentAvailable: Boolean,
        val decoderRetryDone: Boolean,
        val altFormatRetryDone: Boolean,
        val directSourceUseful: Boolean,
    )

    /**
     * Returns null when no load-side rung applies; the first true branch wins.
     */
    fun before(i: Input): Rung? = when {
        // Order: redirected HLS, host-lesson HLS, redirected DASH, then a session wait.
        !i.redirectedHlsRetryDone && !i.activeIsHls && i.responseWasHls &&
            i.containerUnsupported -> Rung.REDIRECT_HLS
        /**
         * This rung reads no done flag.
         */
        i.hlsFromHostLesson && i.formatFailure -> Rung.DROP_HOST_HLS_LESSON
        !i.redirectedDashRetryDone && !i.activeIsDash && i.responseWasDash &&
            i.containerUnsupported -> Rung.REDIRECT_DASH
        i.sessionLimitSeen && !i.sessionLimitRetryDone -> Rung.SESSION_WAIT
        else -> null
    }

    /**
     * Never null: the first true branch wins, and FAIL comes only when every failure-side rung is
     * ruled out.
     */
    fun after(i: Input): Rung = when {
        // An identity refusal outranks any decoder or format failure here.
        i.fallbackUserAgentAvailable && i.identityRefusal -> Rung.FALLBACK_USER_AGENT
        // Checked before REBUILD_DECODER, so an exhausted decoder is reported rather than rebuilt,
        // even when decoderRetryDone is false.
        i.decoderExhausted -> Rung.DECODER_EXHAUSTED
        !i.decoderRetryDone && i.decoderFailure -> Rung.REBUILD_DECODER
        !i.altFormatRetryDone && i.formatFailure -> Rung.ALT_FORMAT
        i.directSourceUseful -> Rung.DIRECT_SOURCE
        else -> Rung.FAIL
    }
}
