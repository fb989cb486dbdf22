package tv.own.owntv.player

/**
 * Measures how long the current engine has been running. The first
 * [onProgress] call after construction or [reset] starts the run; callers
 * record a success only once [onProgress] returns true, and call [reset] on
 * any engine end, failure, or manual reload.
 */
class LiveHealthClock(private val healthyMs: Long = 60_000L) {
    // Contiguous healthy run started at; < 0 = none yet.
    private var sinceMs: Long = -1L

    /**
     * Feed one tick with the time it was read. Returns true once the run has
     * spanned [healthyMs].
     */
    fun onProgress(nowMs: Long): Boolean {
        // The first tick only anchors the run, so it returns true only when healthyMs is 0 or
        // less. With the default, ticks at 1_000 then 61_000 return true.
        if (sinceMs < 0) sinceMs = nowMs
        return nowMs - sinceMs >= healthyMs
    }

    fun reset() { sinceMs = -1L }
}
