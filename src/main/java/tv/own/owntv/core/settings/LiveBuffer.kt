package tv.own.owntv.core.settings

/** Live-stream buffer length for each [LiveLatency] preset. */
object LiveBuffer {
    const val CUSTOM_MIN_SECS = 2
    const val CUSTOM_MAX_SECS = 60

    /** A buffer length that replaces the global setting for one playback. */
    data class Override(val seconds: Int)

    fun clampCustom(secs: Int): Int = secs.coerceIn(CUSTOM_MIN_SECS, CUSTOM_MAX_SECS)

    fun effectiveSeconds(latency: LiveLatency, custom: Int): Int = when (latency) {
        LiveLatency.LOW -> 3
        LiveLatency.BALANCED -> 8
        LiveLatency.STABLE -> 20
        LiveLatency.CUSTOM -> clampCustom(custom)
    }
}
