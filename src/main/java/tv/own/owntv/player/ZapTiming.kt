package tv.own.owntv.player

/**
 * Stamps the moment a zap key went DOWN so the first-frame close-out can report
 * the key-press → first-frame latency. It only observes timestamps.
 */
internal class ZapTiming(private val claimWindowMs: Long = CLAIM_WINDOW_MS) {
    /**
     * Null means no press is pending; a press stays stamped until the next claim or clear.
     */
    private var pressAtMs: Long? = null

    /** Stamp "a zap key went down now". */
    @Synchronized fun markPress(nowMs: Long) { pressAtMs = nowMs }

    /**
     * Takes the stamped press and clears it. Returns it only when [nowMs] lies
     * within [claimWindowMs] after the press, otherwise null.
     */
    @Synchronized fun claim(nowMs: Long): Long? {
        val at = pressAtMs ?: return null
        // Cleared before the window check, so a stale press is dropped and can never be claimed
        // later.
        pressAtMs = null
        val elapsed = nowMs - at
        // The range is inclusive: 5000 ms still counts, while a negative elapsed (now before the
        // press) yields null.
        return at.takeIf { elapsed in 0..claimWindowMs }
    }

    /** Drops any stamped press. */
    @Synchronized fun clear() { pressAtMs = null }

    companion object {
        const val CLAIM_WINDOW_MS: Long = 5_000L

        val shared = ZapTiming()

        /** ms from the key press to now, or null if no press was stamped. */
        fun sincePress(pressAtMs: Long?, nowMs: Long): Long? =
            pressAtMs?.let { (nowMs - it).coerceAtLeast(0) }

        /** Suffix appended to the first-frame timing line, or "" when no press. */
        fun pressSuffix(sincePressMs: Long?): String =
            sincePressMs?.let { " (zap key press to first frame ${it}ms)" }.orEmpty()
    }
}
