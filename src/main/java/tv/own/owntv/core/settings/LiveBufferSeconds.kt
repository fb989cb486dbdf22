package tv.own.owntv.core.settings

/**
 * Effective live-buffer length in seconds, derived from the stored live-latency preset name and the
 * custom length via [LiveBuffer.effectiveSeconds].
 */
internal fun liveBufferSeconds(mode: String, custom: Int): Int =
    LiveBuffer.effectiveSeconds(LiveLatency.fromName(mode), custom)
