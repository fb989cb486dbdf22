package tv.own.owntv.player

/**
 * The audio delay applied to the position Media3 reads from the audio sink: a positive [delayMs]
 * holds the video back behind the sound, a negative one moves it ahead.
 */
class AudioDelayClock(@Volatile var delayMs: Int = 0) {
    /** [positionUs] shifted by the delay; the unset marker passes through unchanged. */
    fun shift(positionUs: Long): Long =
        if (positionUs == androidx.media3.common.C.TIME_UNSET || positionUs == Long.MIN_VALUE) positionUs
        else (positionUs - delayMs * 1000L).coerceAtLeast(0L)
}
