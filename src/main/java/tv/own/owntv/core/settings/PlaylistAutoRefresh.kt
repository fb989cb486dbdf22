package tv.own.owntv.core.settings

/**
 * Automatic playlist refresh cadence. [thresholdMs] is the staleness threshold for the
 * timed options and null for the others.
 */
enum class PlaylistAutoRefresh(val thresholdMs: Long? = null) {
    OFF,
    STARTUP,
    /**
     * 3,600,000 ms is one hour, so this threshold is 21,600,000 ms.
     */
    HOURS_6(6L * 3_600_000),
    HOURS_12(12L * 3_600_000),
    MANUAL,
}
