package tv.own.owntv.core.download

/**
 * Decides whether to open one more parallel connection.
 *
 * Open a connection only while throughput still climbs (>=10% vs. the last step).
 * Once a step gains less than that, no further connections are added.
 */
internal class ConnectionRamp(
    private val max: Int = MAX_CONNECTIONS,
) {
    private var lastSpeed: Long? = null
    private var stopped = false

    fun shouldAdd(
        connections: Int,
        cap: Int,
        bytesPerSecond: Long?,
    ): Boolean {
        // The lower of the caller's cap and max bounds the count.
        if (stopped || connections >= minOf(cap, max)) return false
        // A missing measurement adds nothing and leaves lastSpeed unchanged for the next
        // comparison.
        val measured = bytesPerSecond ?: return false
        val previous = lastSpeed
        lastSpeed = measured
        // Growth must reach 10%, integer-divided: after 1000 B/s a step needs 1100; 1099 stops
        // ramping for good.
        if (previous != null && measured < previous + previous / GAIN_DIVISOR) {
            stopped = true
            return false
        }
        return true
    }

    /** Add no more connections. */
    fun stop() {
        stopped = true
    }

    companion object {
        const val MAX_CONNECTIONS = 8
        private const val GAIN_DIVISOR = 10
    }
}
