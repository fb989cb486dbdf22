package tv.own.owntv.core.settings

/**
 * How stale the EPG data must be before it is re-downloaded: a threshold
 * duration, not point times. [OFF] = keep whatever is cached.
 */
enum class EpgAutoRefresh(val thresholdMs: Long? = null) {
    /** Never auto-refresh — the guide keeps the cached schedule indefinitely. */
    OFF,
    /** refresh on every launch */
    STARTUP,
    /**
     * Milliseconds, with 60_000 per minute, so HOURS_3 = 3 × 60 × 60_000 = 10_800_000. OFF,
     * STARTUP and MANUAL carry null.
     */
    HOURS_1(60L * 60_000),
    HOURS_3(3L * 60L * 60_000),
    HOURS_6(6L * 60L * 60_000),
    HOURS_12(12L * 60L * 60_000),
    HOURS_24(24L * 60L * 60_000),
    HOURS_48(48L * 60L * 60_000),
    /** A custom number of DAYS, carried in [EpgRefresh.manualDays]. */
    MANUAL,
}
