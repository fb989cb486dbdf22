package tv.own.owntv.core.live

/**
 * How many live streams one login on this provider can hold open at once.
 */
data class ConnectionLimit(
    /** 0 means we do not know it; anything above zero is the answer itself. */
    val streams: Int,
    val measured: Boolean,
    val measuredAt: Long,
    val atLeast: Boolean,
) {
    /**
     * Negative stream counts count as unknown too, matching the streams <= 0 test in
     * measuredWithoutAnswer.
     */
    val isKnown: Boolean get() = streams > 0

    /**
     * Measured once and found nothing - present, but empty.
     */
    val measuredWithoutAnswer: Boolean
        get() = measuredAt > 0 && streams <= 0
}
