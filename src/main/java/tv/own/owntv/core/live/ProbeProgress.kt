package tv.own.owntv.core.live

/**
 * Where a connection measurement stands: at [step], [streams] streams are held open at once, out of
 * the [maxStreams] the measurement tries at most.
 */
data class ProbeProgress(val step: Int, val streams: Int, val maxStreams: Int)
